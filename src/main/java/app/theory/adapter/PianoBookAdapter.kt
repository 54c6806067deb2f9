/*
 * Shows each PianoBookBean as an image taken from its resId and passes a tapped row's bean to the
 * listener set by setOnItemClickListener, if one is set.
 */
package app.theory.adapter

import app.util.extClick
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.piano.bean.PianoBookBean

class PianoBookAdapter : BaseQuickAdapter<PianoBookBean, BaseViewHolder>(R.layout.item_piano_book) {
    private var onItemClickListener: ((PianoBookBean) -> Unit)? = null

    fun setOnItemClickListener(listener: (PianoBookBean) -> Unit){
        onItemClickListener = listener
    }
    override fun convert(holder: BaseViewHolder, item: PianoBookBean) {
        holder.setImageResource(R.id.iv_img, item.resId)
            // The click handler is bound again on every bind, so a recycled row reports the bean
            // it currently shows.
            holder.itemView.extClick {
                onItemClickListener?.invoke(item)
            }

    }
}
