// Stands in for the outside cn.bluemobi.dylan library's ImagePagerActivity class.
package cn.bluemobi.dylan.photoview;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/** Full-screen image viewer: extras "image_urls" (String[]) and "image_index" (int); a tap closes it. */
public class ImagePagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] urls = getIntent().getStringArrayExtra("image_urls");
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(v -> finish());
        setContentView(image);
        Glide.with(this).load(urls[getIntent().getIntExtra("image_index", 0)]).into(image);
    }
}
