package com.ixrinia.student.v2.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Placeholder so the countdown can name the run screen until its issue builds SportsActivity.kt;
 * delete this file then.
 */
public class SportsActivity extends AppCompatActivity {
}
