/*
 * Binds each MusicTheoryBean to an item_music_theory row by setting its icon and name, and passes
 * a tap on the whole row to one listener set from outside the adapter.
 */
package app.theory.adapter

import app.util.extClick
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.piano.bean.MusicTheoryBean

class MusicTheoryAdapter : BaseQuickAdapter<MusicTheoryBean, BaseViewHolder>(R.layout.item_music_theory) {

    // 添加外部点击事件回调
    private var itemClickListener: ((MusicTheoryBean) -> Unit)? = null

    // 提供给外部设置点击事件的方法
    fun setItemClickListener(listener: (MusicTheoryBean) -> Unit) {
        this.itemClickListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: MusicTheoryBean) {
        holder.setImageResource(R.id.iv_icon,item.iconResId)
        holder.setText(R.id.tv_name,item.name)

        // 设置点击事件
        holder.itemView.extClick {
            // The field is read on each tap, so a listener set after binding is still used; with
            // no listener set, the tap is ignored.
            itemClickListener?.invoke(item)
        }
    }
}
