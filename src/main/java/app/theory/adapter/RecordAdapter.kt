/*
 * Lists audio recordings and plays one at a time through a single shared MediaPlayer.
 * playingPosition marks the playing row, or -1 for none. startPlaying sets it and refreshes every
 * row, and convert reads it to choose the play or pause icon. Rename and delete taps pass the bean
 * and its adapter position to optional listeners.
 */
package app.theory.adapter

import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.extClick
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.piano.bean.RecordBean
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecordAdapter : BaseQuickAdapter<RecordBean, BaseViewHolder>(R.layout.item_audio_record) {

    private var mediaPlayer: MediaPlayer? = null
    /**
     * This is compared against holder.adapterPosition at bind and click time.
     */
    private var playingPosition = -1
    private var onRenameListener: ((RecordBean, Int) -> Unit)? = null
    private var onDeleteListener: ((RecordBean, Int) -> Unit)? = null

    /**
     * For example, 3725000 ms gives 3725 s, which is 1 h 2 min 5 s and shows as 01:02:05. 65000 ms
     * shows as 00:01:05. Remainders under a second are dropped.
     */
    private fun formatDuration(ms: Long): String {
        val totalSeconds = ms / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d:%02d", 0, minutes, seconds)
        }
    }

    private fun stopPlaying() {
        releasePlayer()
    }

    private fun startPlaying(bean: RecordBean, position: Int) {
        try {
            releasePlayer()
            MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(bean.path)
                // prepare() blocks until ready. If it or setDataSource throws, the new player is
                // released, playingPosition stays -1 and every row shows play again.
                prepare()
                start()
                // When a track ends by itself, the full refresh turns its row back to the play
                // icon.
                setOnCompletionListener {
                    playingPosition = -1
                    notifyDataSetChanged()
                }
            }
            // This is set only after start succeeds, and the refresh then removes the pause icon
            // from the row that was playing before.
            playingPosition = position
            notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
            releasePlayer()
            notifyDataSetChanged()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        releasePlayer()
    }

    /**
     * It clears the player and the position but triggers no refresh, so callers that need updated
     * icons must notify the adapter themselves.
     */
    fun releasePlayer() {
        mediaPlayer?.apply { if (isPlaying) stop(); release() }
        mediaPlayer = null
        playingPosition = -1
    }

    fun setOnRenameListener(listener: (RecordBean, Int) -> Unit) {
        onRenameListener = listener
    }

    fun setOnDeleteListener(listener: (RecordBean, Int) -> Unit) {
        onDeleteListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: RecordBean) {
        val tvName: TextView = holder.getView(R.id.tv_file_name)
        val tvDuration: TextView = holder.getView(R.id.tv_duration)
        val tvSize: TextView = holder.getView(R.id.tv_file_size)
        val tvDate: TextView = holder.getView(R.id.tv_date)
        val ivPlay: ImageView = holder.getView(R.id.iv_play)
        val ivMore: ImageView = holder.getView(R.id.iv_more)
        val llMenu: LinearLayout = holder.getView(R.id.ll_menu)
        val tvRename: TextView = holder.getView(R.id.tv_rename)
        val tvDelete: TextView = holder.getView(R.id.tv_delete)

        tvName.text = File(item.path).name
        tvDuration.text = formatDuration(item.durationMs)
        tvSize.text = item.sizeReadable
        tvDate.text = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Date(item.time))

        // 播放按钮
        if (playingPosition == holder.adapterPosition) {
            ivPlay.setImageResource(R.mipmap.record_pause)
        } else {
            ivPlay.setImageResource(R.mipmap.record_play)
        }
        // The position is read at click time rather than bind time. The icon changes at once, and
        // the refresh from startPlaying corrects it if start fails.
        ivPlay.extClick(300) {
            if (playingPosition == holder.adapterPosition) {
                // stopPlaying causes no refresh, which is why the icon is reset by hand.
                stopPlaying()
                ivPlay.setImageResource(R.mipmap.record_play)
            } else {
                startPlaying(item, holder.adapterPosition)
                ivPlay.setImageResource(R.mipmap.record_pause)
            }
        }

        // 三点菜单
        llMenu.visibility = View.GONE
        // The menu is hidden on every bind, so any rebind closes an open menu, including the
        // refresh after a play state change.
        ivMore.extClick(300) {
            llMenu.visibility = if (llMenu.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // adapterPosition can be -1 (NO_POSITION) while the row is being removed.
        tvRename.extClick {
            onRenameListener?.invoke(item, holder.adapterPosition)
        }
        tvDelete.extClick {
            onDeleteListener?.invoke(item, holder.adapterPosition)
        }
    }
}
