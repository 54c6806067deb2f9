/*
 * Builds a settings screen: initView wires fixed cards to agreement web pages, an about page and a
 * version toast, then turns menuItems into rows inside menuContainer whose clicks are routed by
 * title. The account-deletion and agreement-revocation flows end in a toast, a 3-second delay on
 * mainHandler, then logoutAndExit. initMenuItems must run before the row-building loop, because
 * that loop reads the shared menuItems list.
 */
package com.qc.piano.hzqj.mine

import android.annotation.SuppressLint
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.activity.stack.ActivityStack
import app.ui.contact.DeleteUserDialog
import app.ui.contact.UnAccountDialog
import app.util.AGREEMENT_DETAILED_LIST
import app.util.AGREEMENT_PRIVACY
import app.util.AGREEMENT_SDK_LIST
import app.util.AGREEMENT_USER
import app.util.AGREE_TITLE
import app.util.AGREE_TYPE
import app.util.AGREE_URL
import app.util.BEIAN_URL
import app.util.extClick
import app.util.getChannel
import app.util.internalStartActivity
import app.util.setAgree
import app.util.showShortToast
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity

class MineActivity : BaseActivity() {

    /**
     * Filled by initMenuItems and read by the row loop. The list order sets the display order and
     * decides which row hides its divider.
     */
    private val menuItems = mutableListOf<MenuItem>()

    data class MenuItem(val iconRes: Int, val title: String)

    /**
     * Two-step confirmation. With step 0 the dialog's confirm reopens this method with step 1, and
     * only that second confirm toasts and schedules the exit 3000 ms later.
     */
    fun showRevokeDialog(step: Int){
        UnAccountDialog(this, step).setOnSure {
            if (step == 0){
                // 第一次确认后再弹出二次确认
                showRevokeDialog(1)
            }else{
                showShortToast("已注销，3s后将自动退出应用")
                // The delay leaves time for the toast to be seen before every activity closes.
                mainHandler.postDelayed({
                    logoutAndExit()
                },3000)
            }
        }.show()
    }

    /**
     * Clearing every pending message on mainHandler first means that if both exit flows were
     * confirmed, the second queued logout is dropped instead of running again. The method then
     * calls setAgree(false) and finishes every activity held by ActivityStack.
     */
    fun logoutAndExit() {
        mainHandler.removeCallbacksAndMessages(null)
        setAgree(false)
        ActivityStack.getInstance().finishAllActivities()
    }

    /**
     * Needs only one confirmation, unlike showRevokeDialog, then uses the same toast and 3 s
     * delayed exit.
     */
    fun showRevokeAgreementDialog() {
        DeleteUserDialog(this).setOnSure {
            showShortToast("已撤销协议，3s后将自动退出应用")
            mainHandler.postDelayed({
                logoutAndExit()
            },3000)
        }.show()
    }

    private fun initMenuItems() {
        menuItems.add(MenuItem(R.mipmap.ic_menu_feedback, "意见反馈"))
        menuItems.add(MenuItem(R.mipmap.ic_menu_revoke, "撤销同意用户协议"))
        // The check is case-sensitive. For example, a channel of "vivo_store" gives two rows,
        // while any other channel gives three, with account deletion last.
        if (!getChannel().contains("vivo")){
            menuItems.add(MenuItem(R.mipmap.ic_menu_delete, "账号注销"))
        }
    }

    @SuppressLint("MissingInflatedId")
    override fun initView(){

        setupTopBar(findViewById<ImageView>(R.id.back), true)
        findViewById<ImageView>(R.id.back).extClick{
            finish()
        }

        initMenuItems()

        // Adds the underline to the flags the paint already has, such as anti-aliasing.
        findViewById<TextView>(R.id.tv_beian).apply { paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG }
        // This link passes AGREE_TYPE 2, while the agreement links below pass 0.
        findViewById<TextView>(R.id.tv_beian).extClick {
            internalStartActivity(
                this@MineActivity,
                WebAgreeActivity::class.java,
                arrayOf(
                    AGREE_URL to BEIAN_URL,
                    AGREE_TITLE to "备案",
                    AGREE_TYPE to 2
                )
            )
        }

        findViewById<CardView>(R.id.yhxy).extClick{
            internalStartActivity(
                this@MineActivity,
                WebAgreeActivity::class.java,
                arrayOf(AGREE_URL to AGREEMENT_USER, AGREE_TITLE to "用户协议",AGREE_TYPE to 0)
            )
        }

        findViewById<CardView>(R.id.yszc).extClick{
            internalStartActivity(
                this@MineActivity,
                WebAgreeActivity::class.java,
                arrayOf(AGREE_URL to AGREEMENT_PRIVACY, AGREE_TITLE to "隐私协议",AGREE_TYPE to 0)
            )
        }

        findViewById<CardView>(R.id.gywm).extClick {
            internalStartActivity(this@MineActivity, AboutUsActivity::class.java,arrayOf())
        }

        findViewById<CardView>(R.id.bbgx).extClick {
            showShortToast("您已是最新版本")
        }

        // Clears any rows added earlier before the loop appends the current list.
        findViewById<LinearLayout>(R.id.menuContainer).removeAllViews()
        // Inflating with the container as parent but attachToRoot false applies the container's
        // layout params, and the row is attached explicitly at the end of the loop.
        menuItems.forEach { item ->
            val itemView =
                LayoutInflater.from(this).inflate(
                    R.layout.item_mine_menu,
                    findViewById(R.id.menuContainer),
                    false
                )

            // 设置图标
            itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(item.iconRes)

            // 设置文字
            itemView.findViewById<TextView>(R.id.tvTitle).text = item.title

            // 第一个条目隐藏分隔线
            itemView.findViewById<View>(R.id.view_line).visibility =
                if (menuItems.indexOf(item) == 0) View.GONE else View.VISIBLE

            // 点击事件
            itemView.extClick {
                // Dispatch matches the title string, so titles here must equal those in
                // initMenuItems exactly. A title with no matching branch does nothing.
                when (item.title) {
                    "意见反馈" -> internalStartActivity(this@MineActivity, FeedbackActivity::class.java,arrayOf())
                    "撤销同意用户协议" -> showRevokeAgreementDialog()
                    "第三方SDK列表" ->   internalStartActivity(
                        this@MineActivity,
                        WebAgreeActivity::class.java,
                        arrayOf(AGREE_URL to AGREEMENT_SDK_LIST, AGREE_TITLE to item.title,AGREE_TYPE to 0)
                    )
                    "个人信息明示清单" -> internalStartActivity(
                        this@MineActivity,
                        WebAgreeActivity::class.java,
                        arrayOf(AGREE_URL to AGREEMENT_DETAILED_LIST, AGREE_TITLE to item.title,AGREE_TYPE to 0)
                    )
                    "关于我们" -> internalStartActivity(this@MineActivity, AboutUsActivity::class.java, arrayOf())
                    "版本更新" -> this@MineActivity.showShortToast("您已是最新版本")
                    "账号注销" ->  showRevokeDialog(0)
                    "用户协议" -> internalStartActivity(this@MineActivity, WebAgreeActivity::class.java, arrayOf(AGREE_URL to AGREEMENT_USER, AGREE_TITLE to item.title,AGREE_TYPE to 0))
                    "隐私协议" -> internalStartActivity(this@MineActivity, WebAgreeActivity::class.java, arrayOf(AGREE_URL to AGREEMENT_PRIVACY, AGREE_TITLE to item.title,AGREE_TYPE to 0))
                }
            }

            // Rows are appended in list order. Each lookup finds the same container that
            // removeAllViews cleared.
            findViewById<LinearLayout>(R.id.menuContainer).addView(itemView)
        }

    }

    /**
     * Supplies fragment_mine as this screen's layout resource.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }


}
