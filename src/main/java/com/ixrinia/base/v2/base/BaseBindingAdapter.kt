package com.ixrinia.base.v2.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.lang.reflect.ParameterizedType

/**
 * RecyclerView adapter over data; each item's binding B is made from the type argument (its static
 * inflate(LayoutInflater, ViewGroup, boolean)) and filled by bindItem. The empty view shows while
 * data is empty.
 */
abstract class BaseBindingAdapter<T, B : ViewBinding>(private val data: MutableList<T>) :
    RecyclerView.Adapter<BaseBindingAdapter.Holder<B>>() {

    class Holder<B : ViewBinding>(val binding: B) : RecyclerView.ViewHolder(binding.root)

    abstract fun bindItem(itemBinding: B, bean: T, position: Int)

    fun setEmptyView(view: View) {
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                view.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
            }
        })
        view.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder<B> {
        var type = javaClass.genericSuperclass
        while (type !is ParameterizedType) type = (type as Class<*>).genericSuperclass
        @Suppress("UNCHECKED_CAST")
        val binding = (type.actualTypeArguments[1] as Class<B>)
            .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
            .invoke(null, LayoutInflater.from(parent.context), parent, false) as B
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder<B>, position: Int) {
        bindItem(holder.binding, data[position], position)
    }

    override fun getItemCount(): Int = data.size
}
