package com.ixrinia.student.v2.vm

import androidx.lifecycle.ViewModel

/** View model of the H5 home; the screen keeps no data in it. */
class H5ViewModel : ViewModel()
