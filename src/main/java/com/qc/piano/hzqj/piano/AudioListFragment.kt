/*
 * Lists saved recordings and lets the user rename or delete them. lazyLoad sets up the top bar and
 * RecordAdapter, then refreshAdapter fills recordList from getRecordList, and onResume reloads it
 * once the adapter exists. Rename and delete confirm through a dialog and change the file on disk.
 * Only when that succeeds do they update recordList, hand it to setList, release the adapter's
 * player and update the rows.
 */
package com.qc.piano.hzqj.piano

import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.theory.adapter.RecordAdapter
import app.theory.dialog.RecordDeleteDialog
import app.theory.dialog.RecordRenameDialog
import app.util.showShortToast
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseFragment
import com.qc.piano.hzqj.piano.bean.RecordBean
import com.qc.piano.hzqj.piano.utils.getRecordList
import com.qc.piano.hzqj.piano.utils.setList
import java.io.File

class AudioListFragment : BaseFragment() {
    private lateinit var adapter: RecordAdapter
    /**
     * Owned by the fragment; the adapter only ever receives lists built from it, with the same
     * beans in the same order.
     */
    private val recordList : MutableList<RecordBean> = mutableListOf()



    internal fun renameRecord(bean: RecordBean, newName: String, position: Int) {
        try {
            val file = File(bean.path)
            // The new file stays in the same folder and always ends in .mp3; for example, "take1"
            // becomes parent/take1.mp3 whatever the old extension was.
            val newFile = File(file.parent, "$newName.mp3")

            if (file.renameTo(newFile)) {
                // The adapter's list is a shallow copy holding this same bean, so the new path
                // also reaches the row that notifyItemChanged redraws.
                bean.path = newFile.absolutePath
                recordList[position] = bean
                setList(recordList)
                adapter.releasePlayer()
                adapter.notifyItemChanged(position)
                requireContext().showShortToast("重命名成功")
            } else {
                requireContext().showShortToast("重命名失败")
            }
        } catch (e: Exception) {
        }
    }

    private fun refreshAdapter() {
        // Returns early until initAdapter has run; lazyLoad calls initAdapter before calling this.
        if (!::adapter.isInitialized) return

        recordList.clear()
        recordList.addAll(getRecordList())

        adapter.setNewInstance(recordList.toMutableList())

    }

    private  fun initAdapter() {
        adapter = RecordAdapter().apply {
            requireView().findViewById<RecyclerView>(R.id.rv_audio_list).layoutManager =
                LinearLayoutManager(requireContext())
            requireView().findViewById<RecyclerView>(R.id.rv_audio_list).adapter = this
            setEmptyView(R.layout.layout_audio_empty)
            setOnRenameListener { recordBean, position ->  RecordRenameDialog(requireActivity()).setConfirmListener {

                renameRecord(recordBean,it,position)

            }.show() }

            setOnDeleteListener { recordBean, position ->

                RecordDeleteDialog(requireActivity()).setConfirmListener {

                    deleteRecord(recordBean,position)

                }.show()


            }

        }
    }

    internal fun deleteRecord(bean: RecordBean, position: Int) {
        try {
            val file = File(bean.path)
            if (file.exists() && file.delete()) {
                // A row position is valid here because recordList and the adapter's list keep the
                // same order.
                recordList.removeAt(position)
                setList(recordList)

                adapter.releasePlayer()
                // pass a copy so the adapter never shares the fragment's list
                adapter.setNewInstance(recordList.toMutableList())

                requireContext().showShortToast("删除成功")
            } else {
                requireContext().showShortToast("删除失败")

            }
        } catch (e: Exception) {

        }
    }

    override fun onDestroyView() {
        // If lazyLoad never ran, the adapter was never set, so there is no player to release.
        if (::adapter.isInitialized) adapter.releasePlayer()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        if (::adapter.isInitialized)
        refreshAdapter()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_audio_list
    }

    override fun lazyLoad() {
        setupTopBar( requireView().findViewById<RelativeLayout>(R.id.rl_top),true)
        initAdapter()
        refreshAdapter()
    }


}
