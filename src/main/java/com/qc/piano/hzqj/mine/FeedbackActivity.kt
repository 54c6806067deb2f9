/*
 * Collects a feedback message with a contact phone number and posts it to the server. The
 * launching intent's extra chooses the title, and the radio group keeps a numeric category in
 * submitType. The submit button checks the network, then non-empty content, then an 11-character
 * phone, stopping at the first failure with a toast. Only after all three pass does submitFeedback
 * read the fields again and post them from a coroutine on the main thread.
 */
package com.qc.piano.hzqj.mine

import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import app.ui.contact.ContactDialog
import app.util.extClick
import app.util.isInternetAvailable
import app.util.showShortToast
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.okhttp.postFeedBack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import org.jetbrains.anko.sdk27.coroutines.textChangedListener

class FeedbackActivity : BaseActivity() {

    /**
     * Category code sent to postFeedBack: 1, 2, 3 or 99 from the radio buttons. It stays 1 until a
     * button is checked.
     */
    private var submitType = 1

    /**
     * Set only from the intent. A value of 2 gives the complaint title, and any other value gives
     * the feedback title.
     */
    private var feedbackType = 1

    override fun getLayoutId() = R.layout.activity_feedback

    override fun initView() {
        val mTopView = findViewById<RelativeLayout>(R.id.rl_top)
        setupTopBar(mTopView, true)

        if (intent != null) {
            feedbackType = intent.getIntExtra("feedback_type", 1)
        }

        findViewById<TextView>(R.id.tv_title).text = if (feedbackType == 2) "投诉举报" else "意见反馈"

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        val etContent = findViewById<EditText>(R.id.etContent)

        // Shows the toast on every text change once the length is 200 or more. It does not shorten
        // the text itself.
        etContent.textChangedListener {
            onTextChanged { _, _, _, _ ->
                if (etContent.text.length >= 200)  showShortToast("已达到最大输入限制")
            }
        }

        findViewById<RadioGroup>(R.id.rgType).onCheckedChange { group, id ->
            when (id) {
                R.id.rbSuggest -> submitType = 1
                R.id.rbComplain -> submitType = 2
                R.id.rbBug -> submitType = 3
                R.id.rbOther -> submitType = 99
            }
        }

        findViewById<TextView>(R.id.btnSubmit).extClick {

            if (!isInternetAvailable()) {
                this.showShortToast("当前网络错误，请检查网络")
                return@extClick
            }

            // The trim predicate strips spaces and control characters at both ends, so
            // whitespace-only content counts as empty.
            val content = etContent.text.toString().trim { it <= ' ' }

            if ("".equals(content)) {
                this.showShortToast("反馈内容不能为空")
                return@extClick
            }

            val phone = findViewById<EditText>(R.id.etPhone).text.toString().trim { it <= ' ' }

            // Only the length is checked, so any 11-character entry passes, for example
            // 13800000000.
            if (phone.length != 11) {
                this.showShortToast("请输入正确的手机号码")
                return@extClick
            }

            submitFeedback()
        }

        findViewById<TextView>(R.id.tvContactService).extClick {
            ContactDialog(this).show()
        }
    }

    private fun submitFeedback() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The fields are read again here rather than passed in from the click handler.
                val type = submitType
                val content = findViewById<EditText>(R.id.etContent).text.toString().trim { it <= ' ' }
                val contact = findViewById<EditText>(R.id.etPhone).text.toString().trim { it <= ' ' }
                val res = postFeedBack(type, content, contact)
                res?.let {
                    // Only code 200 shows success and closes the screen; a null response, any
                    // other code or a thrown exception leaves it open with the input intact; the
                    // exception also shows the network message.
                    if(it.code == 200) {
                        showShortToast("提交成功")
                        finish()
                     }
                }
            } catch (e: Exception) {
                showShortToast("当前网络错误，请检查网络")
            }
        }
    }
}
