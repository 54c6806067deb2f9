/*
 * Builds the piano home screen: lazyLoad finds views in the fragment's layout and gives each one a
 * click handler that opens another screen. The fragment keeps no fields, so it holds no state
 * between calls. getLayoutId names the layout that these lookups depend on. Every lookup goes
 * through requireView, which throws if there is no view yet, so lazyLoad must run only after the
 * view has been created.
 */
package com.qc.piano.hzqj.piano

import android.graphics.Paint
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseFragment
import com.qc.piano.hzqj.mine.MineActivity
import com.qc.piano.hzqj.mine.WebAgreeActivity
import com.qc.piano.hzqj.piano.activity.GuitarActivity
import com.qc.piano.hzqj.piano.activity.MusicTheoryActivity
import com.qc.piano.hzqj.piano.activity.MusicalMoreActivity
import com.qc.piano.hzqj.piano.activity.PianoBookActivity
import com.qc.piano.hzqj.piano.activity.PianoPlayActivity

import app.util.AGREE_TITLE
import app.util.AGREE_TYPE
import app.util.AGREE_URL
import app.util.BEIAN_URL
import app.util.extClick

import app.util.internalStartActivity

class PianoHomeFragment : BaseFragment() {

    override fun lazyLoad() {
        setupTopBar(requireView().findViewById<LinearLayout>(R.id.tv_title), true)
        // This record entry opens MineActivity, which lives in the mine package rather than this
        // one.
        requireView().findViewById<TextView>(R.id.tv_piano_record).extClick {
            requireContext().internalStartActivity<MineActivity>()
        }

        requireView().findViewById<LinearLayout>(R.id.tv_play).extClick {
            requireContext().internalStartActivity<PianoPlayActivity>()
        }

        // Each of the four iv_fun_* images opens its own activity and passes no extra values.
        requireView().findViewById<ImageView>(R.id.iv_fun_jtty).extClick {
            requireContext().internalStartActivity<GuitarActivity>()
        }
        requireView().findViewById<ImageView>(R.id.iv_fun_gqqp).extClick {
            requireContext().internalStartActivity<PianoBookActivity>()
        }
        requireView().findViewById<ImageView>(R.id.iv_fun_jcyl).extClick {
            requireContext().internalStartActivity<MusicTheoryActivity>()
        }
        requireView().findViewById<ImageView>(R.id.iv_fun_gdyq).extClick {
            requireContext().internalStartActivity<MusicalMoreActivity>()
        }


        // Adds the underline to the flags the paint already has, such as anti-aliasing.
        requireView().findViewById<TextView>(R.id.tv_beian).apply { paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG }

        // This looks up the same TextView that was just underlined. It opens WebAgreeActivity with
        // BEIAN_URL as the URL, a fixed title and type 2, passed as key/value pairs.
        requireView().findViewById<TextView>(R.id.tv_beian).extClick {
            requireContext().internalStartActivity<WebAgreeActivity>(
                AGREE_URL to BEIAN_URL,
                AGREE_TITLE to "备案", AGREE_TYPE to 2
            )
        }


    }

    /**
     * This only defers to BaseFragment, since the fragment keeps no references of its own to
     * release.
     */
    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * This is the layout that every requireView lookup in lazyLoad relies on.
     */
    override fun getLayoutId() = R.layout.fragment_piano_home

}
