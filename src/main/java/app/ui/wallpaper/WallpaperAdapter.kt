/*
 * Binds WallpaperBean items to rows. For each bound row, including recycled ones, convert loads
 * the item url with Glide, cropped to fill with 8 dp rounded corners, resets the card margins and
 * forwards image taps to the optional onItemClick callback.
 */
package app.ui.wallpaper

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.wallpaper.bean.WallpaperBean
import app.util.dp2px
import app.util.extClick

class WallpaperAdapter : BaseQuickAdapter<WallpaperBean, BaseViewHolder>(R.layout.item_wallpaper_pic) {

    /**
     * Receives the tapped item, looked up by the row's adapter position.
     */
    var onItemClick: ((WallpaperBean) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: WallpaperBean) {
        val img = holder.getView<ImageView>(R.id.iv_wallpaper_pic)
        // dp2px converts the 8 dp corner radius to device pixels.
        Glide.with(img).load(item.url)
            .transform(CenterCrop(), RoundedCorners(dp2px(8f)))
            .into(img)

        // New params are set on every bind, so a recycled card always gets full width, wrap
        // height, 5 dp side margins and a 10 dp top margin.
        holder.getView<View>(R.id.card_wallpaper_pic).apply {
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(dp2px(5f), dp2px(10f), dp2px(5f), 0)
            setLayoutParams(layoutParams)
        }

        img.extClick {
            // Position is read at click time, so the item matches the row's current place. Without
            // a listener, or while the row is being removed (no position), clicks do nothing.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClick?.invoke(getItem(position))
        }

    }
}
