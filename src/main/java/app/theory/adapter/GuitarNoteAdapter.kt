/*
 * Shows GuitarNoteBean items as note rows and reports row taps through one optional listener. The
 * adapter only reads the selection flag, so callers must update the beans and refresh the list for
 * a new selection to show.
 */
package app.theory.adapter

import android.widget.LinearLayout
import android.widget.TextView
import app.util.extClick
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.piano.bean.GuitarNoteBean

class GuitarNoteAdapter :
    BaseQuickAdapter<GuitarNoteBean, BaseViewHolder>(R.layout.item_guitar_note) {

    /**
     * Stays null until set, so taps are ignored until then.
     */
    private var onItemClickListener: ((GuitarNoteBean) -> Unit)? = null

    fun setOnItemClickListener(listener: (GuitarNoteBean) -> Unit) {
        onItemClickListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: GuitarNoteBean) {
        holder.setText(R.id.tv_note, item.note)
        // Setting the flag on both views at every bind keeps recycled rows from showing stale
        // selection.
        holder.getView<TextView>(R.id.tv_note).isSelected = item.isSelected
        holder.getView<LinearLayout>(R.id.ll_item).isSelected = item.isSelected
        holder.itemView.extClick {
            onItemClickListener?.invoke(item)
        }
    }
}
