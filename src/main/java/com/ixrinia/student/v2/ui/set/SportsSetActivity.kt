package com.ixrinia.student.v2.ui.set

import androidx.appcompat.app.AppCompatActivity

/** The running settings screen. */
class SportsSetActivity : AppCompatActivity()
