package com.ixrinia.base.v2.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

/**
 * Base of the v2 screens. The binding B is made from the type argument (its static
 * inflate(LayoutInflater)) and set as content view; the view model VM comes from ViewModelProvider.
 * onCreate then calls each hook once, in this order: initView, setupWebView, loadUrlFromIntent,
 * initData, initBackEvent, initObserver.
 *
 * Names: the binding is mDataBinding, the view model mViewModel, the context mContext and the
 * activity (lifecycle owner) mActivity.
 */
abstract class BaseActivity<B : ViewBinding, VM : ViewModel> : AppCompatActivity() {

    lateinit var mDataBinding: B
    lateinit var mViewModel: VM
    val mContext: Context get() = this
    val mActivity: AppCompatActivity get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        @Suppress("UNCHECKED_CAST")
        mDataBinding = (types[0] as Class<B>).getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as B
        setContentView(mDataBinding.root)
        @Suppress("UNCHECKED_CAST")
        mViewModel = ViewModelProvider(this).get(types[1] as Class<VM>)
        initView()
        setupWebView()
        loadUrlFromIntent()
        initData()
        initBackEvent()
        initObserver()
    }

    open fun initView() {}

    open fun setupWebView() {}

    open fun loadUrlFromIntent() {}

    open fun initData() {}

    open fun initBackEvent() {}

    open fun initObserver() {}

}
