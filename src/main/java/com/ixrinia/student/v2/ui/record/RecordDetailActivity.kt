/*
 * Shows one exercise record's detail in two tab fragments, which FragmentTabAdapter hosts in
 * ll_content and switches through tb. When the launch intent carries exerciseRecordId, that id and
 * the identify and status extras are set on the view model before loadRecordDetail runs. Without
 * that extra, no load is started.
 */
package com.ixrinia.student.v2.ui.record

import androidx.fragment.app.Fragment

import cn.bluemobi.dylan.base.adapter.FragmentTabAdapter
import com.ixrinia.base.v2.base.BaseActivity
import com.ixrinia.student.R
import com.ixrinia.student.databinding.AcV2RecordDetailBinding
import com.ixrinia.student.v2.ui.record.tab.RecordFirstTabFragment
import com.ixrinia.student.v2.ui.record.tab.RecordSecondTabFragment
import com.ixrinia.student.v2.vm.record.RecordDetailViewModel

class RecordDetailActivity : BaseActivity<AcV2RecordDetailBinding, RecordDetailViewModel>() {
    override fun initView() {
        mDataBinding.mActivity = this
    }

    override fun initObserver() {

    }

    override fun initData() {
        val fragments = mutableListOf<Fragment>(
            RecordFirstTabFragment(),
            RecordSecondTabFragment()
        )
        // The adapter is built only for what its constructor does with the fragments and tab bar;
        // the instance is not kept.
        FragmentTabAdapter(
            supportFragmentManager, fragments,
            R.id.ll_content, mDataBinding.tb
        )

        if (intent.hasExtra("exerciseRecordId")) {
            mViewModel.setExerciseRecordId(intent.getStringExtra("exerciseRecordId"))
            // getStringExtra returns null for a missing key, so identify and status may reach the
            // view model as null.
            mViewModel.setIdentify(intent.getStringExtra("identify"))
            mViewModel.setStatus(intent.getStringExtra("status"))
            mViewModel.loadRecordDetail()
        }
    }

}
