package com.ixrinia.student.v2.ui.record;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Placeholder so the sports home can name the record list until its issue builds
 * RecordListActivity.kt; delete this file then.
 */
public class RecordListActivity extends AppCompatActivity {
}
