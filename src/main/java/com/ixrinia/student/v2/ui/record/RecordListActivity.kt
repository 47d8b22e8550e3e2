/*
 * Lists the user's sports records a page at a time, filtered by run type and shown through one
 * adapter. sportsType, pageNo and pageSize are shared state: a tab selection changes sportsType
 * and starts a refresh, a refresh resets pageNo to 1, load-more increments it, and loadRecords
 * reads all three. On page 1, locally stored records that have not been uploaded are placed ahead
 * of the server rows in the records list. uploadOrAppeal and openRecordDetail each act on one row
 * map.
 */
package com.ixrinia.student.v2.ui.record

import com.ixrinia.base.v2.base.BaseActivity
import com.ixrinia.base.v2.base.BaseBindingAdapter
import com.ixrinia.base.v2.common.utils.MapValues
import com.ixrinia.base.v2.common.utils.TimeFormatter
import com.ixrinia.student.databinding.AcV2SportsRecordBinding
import com.ixrinia.student.databinding.ItemForSportsRecorderListV2Binding
import com.ixrinia.student.run.app.utils.DistanceFormatter
import com.ixrinia.student.v2.data.RunType
import com.ixrinia.student.v2.ui.appeal.AppealActivity
import com.ixrinia.student.v2.vm.record.RecordListViewModel
import com.google.android.material.tabs.TabLayout

import dialogs.DialogUtils

class RecordListActivity : BaseActivity<AcV2SportsRecordBinding, RecordListViewModel>() {
    /**
     * 1 for "阳光跑步", 2 for "早操跑步" and 0 for any other tab label, as the listener below maps them.
     */
    private var sportsType = 1
    /**
     * Page 1 means a full reload, including the local records.
     */
    private var pageNo = 1
    private var pageSize = 10
    /**
     * The adapter shows this same list, so it is changed in place and each change is followed by
     * notifyDataSetChanged.
     */
    private val records = mutableListOf<Map<String, Any>>()
    private var adapter: BaseBindingAdapter<Map<String, Any>, ItemForSportsRecorderListV2Binding>? = null
    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            if (tab != null)
                sportsType = when (tab.text) {
                    "阳光跑步" -> 1
                    "早操跑步" -> 2
                    else -> 0
                }
            // The refresh listener set in initRecyclerView resets pageNo to 1 and reloads for the
            // new sportsType.
            mDataBinding.refresh.autoRefresh()
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }

    override fun initView() {
        if (intent.hasExtra("sportsType"))
            sportsType = intent.getIntExtra("sportsType", 2)
        mDataBinding.mActivity = this
    }

    override fun initObserver() {
        mViewModel.getDataSet().observe(mActivity) { map ->
            if (map != null) {
                // Adding a tab as selected notifies listeners, so the listener is detached while
                // tabs are built and attached again afterwards to avoid an extra refresh.
                mDataBinding.tlRunType.removeOnTabSelectedListener(tabSelectedListener)
                mDataBinding.dataSetMap = map
                // Tabs are built only from the first data set; later updates change only
                // dataSetMap.
                if (mDataBinding.tlRunType.tabCount == 0) {
                    // 早操跑步
                    if (MapValues.getInt(mDataBinding.dataSetMap, "isShowMorningRun") == 1)
                        // The second argument selects this tab when it matches the current
                        // sportsType, for example 2 selects "早操跑步".
                        mDataBinding.tlRunType.addTab(
                            mDataBinding.tlRunType.newTab().setText("早操跑步"),
                            RunType.getName(sportsType) == "早操跑步"
                        )
                    // 阳光跑步
                    if (MapValues.getInt(mDataBinding.dataSetMap, "isShowSunRun") == 1)
                        mDataBinding.tlRunType.addTab(
                            mDataBinding.tlRunType.newTab().setText("阳光跑步"),
                            RunType.getName(sportsType) == "阳光跑步"
                        )
                    // 自由跑步
                    if (MapValues.getInt(mDataBinding.dataSetMap, "isShowFreedom") == 1)
                        mDataBinding.tlRunType.addTab(
                            mDataBinding.tlRunType.newTab().setText("自由跑步"),
                            RunType.getName(sportsType) == "自由跑步"
                        )
                }
                mDataBinding.tlRunType.addOnTabSelectedListener(tabSelectedListener)
            }
        }

    }

    override fun initData() {
        addTabListener()
        initRecyclerView()
        loadRecords()
    }

    override fun onRestart() {
        super.onRestart()
        // Reloads on return to this screen so uploads or appeals made elsewhere show up.
        mDataBinding.refresh.autoRefresh()
    }

    private fun loadRecords() {
        mViewModel.getRecordList(sportsType, pageNo, pageSize, block = { list ->

            if (pageNo == 1) {
                // Server rows are added only inside the local callback, so local entries come
                // first on page 1.
                records.clear()
                // 第一页先加入本地暂存未上传的记录
                mViewModel.getLocalRecords(sportsType) {
                    if (!it.isNullOrEmpty()) {
                        // Each local record gets the same keys as a server row. A null distance is
                        // formatted as 0.0, a null duration leaves sportTime null, and status "-1"
                        // marks the row for upload.
                        val maps = it.map { bean ->
                            mapOf(
                                "identify" to bean?.identify,
                                "startTime" to bean?.startTime,
                                "sportRange" to DistanceFormatter.format(
                                    bean?.distance ?: 0.0
                                ),
                                "sportTime" to bean?.duration?.let { d -> TimeFormatter.format(d) },
                                "stepNumbers" to bean?.steps,
                                "uploadType" to bean?.uploadType,
                                "remark" to "该条跑步记录在本地暂存,请尽快上传",
                                "status" to "-1",
                                "enable" to true,
                                "va" to "立即上传",
                            )
                        }
                        // The map values may be null, so the cast is needed to match the list's
                        // non-null value type.
                        @Suppress("UNCHECKED_CAST")
                        records.addAll(maps as List<Map<String, Any>>)
                    }
                    records.addAll(list)
                    adapter?.notifyDataSetChanged()
                }
            } else {
                if (list.isEmpty()) {
                    // An empty later page leaves the list as it is.
                    DialogUtils.showMessage(this, "没有了")
                    return@getRecordList
                } else {
                    records.addAll(list)
                    adapter?.notifyDataSetChanged()
                }

            }

        }, complete = {
            mDataBinding.refresh.finishRefresh()
            mDataBinding.refresh.finishLoadMore()
        })
    }

    private fun initRecyclerView() {
        // The adapter wraps the records list itself, not a copy.
        adapter = object : BaseBindingAdapter<Map<String, Any>, ItemForSportsRecorderListV2Binding>(records) {
            override fun bindItem(
                itemBinding: ItemForSportsRecorderListV2Binding,
                bean: Map<String, Any>,
                position: Int
            ) {
                itemBinding.map = bean
                itemBinding.mActivity = this@RecordListActivity
            }
        }
        mDataBinding.recyclerView.adapter = adapter
        adapter?.setEmptyView(mDataBinding.tvEmptyView)
        mDataBinding.refresh.setOnRefreshListener { _ ->
            pageNo = 1
            loadRecords()
        }
        mDataBinding.refresh.setOnLoadMoreListener { refreshLayout ->
            pageNo++
            loadRecords()
        }
    }

    private fun addTabListener() {
        mDataBinding.tlRunType.addOnTabSelectedListener(tabSelectedListener)
    }

    fun uploadOrAppeal(dataMap: Map<String, Any>) {

        // Status -1 only comes from the local rows built in loadRecords. After their upload, a
        // refresh reloads the list.
        if (MapValues.getInt(dataMap, "status") == -1) {
            val identify = MapValues.getString(dataMap, "identify")
            mViewModel.uploadRecord(identify) {
                mDataBinding.refresh.autoRefresh()
            }
        } else
            startActivity(
                intent.putExtra("exerciseRecordId", (dataMap["id"] ?: "").toString())
                    .setClass(mContext, AppealActivity::class.java)
            )
    }

    /**
     * Local rows have no "id", so they open the detail screen with an empty exerciseRecordId. The
     * extra is still present, so RecordDetailActivity still calls loadRecordDetail.
     */
    fun openRecordDetail(dataMap: Map<String, Any>) {
        startActivity(
            intent.putExtra("exerciseRecordId", (dataMap["id"] ?: "").toString())
                .putExtra("identify", (dataMap["identify"] ?: "").toString())
                .putExtra("status", (dataMap["status"] ?: "").toString())
                .setClass(mContext, RecordDetailActivity::class.java)
        )
    }
}
