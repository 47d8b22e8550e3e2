// Stands in for the app's face-liveness check, which runs on the front camera and a face SDK (a
// device): the student answers it by hand.
package com.ixrinia.student.run.app.face;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Face check for the run "identify" extra. Result RESULT_OK: passed; 170: to be tried again;
 * RESULT_CANCELED (back): not done.
 */
public class FaceLivenessExpActivity extends AppCompatActivity {
    static final int RESULT_RETRY = 170;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("人脸识别");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView hint = new TextView(this);
        hint.setText("请正对屏幕，完成人脸检测");
        Button pass = new Button(this);
        pass.setText("检测通过");
        pass.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        Button retry = new Button(this);
        retry.setText("重新检测");
        retry.setOnClickListener(v -> {
            setResult(RESULT_RETRY);
            finish();
        });
        root.addView(hint);
        root.addView(pass);
        root.addView(retry);
        setContentView(root);
    }
}
