/*
 * Shows the live chat list, an input box and a send button, and hands outgoing messages to a
 * host-supplied SendListener. onCreateView binds the views, and onActivityCreated attaches the
 * adapter, layout manager, length filter and click listener. appendChat and the mute methods use
 * these lateinit fields, so they need those lifecycle steps to have run first. A send is refused
 * for blank input or while networkState is DISCONNECTED, and the host is responsible for updating
 * networkState. The mute methods switch the input between an enabled state and a disabled one that
 * shows a ban icon.
 */
package com.weldemex.v3.eslive.ui

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputFilter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.weldemex.eslive.R
import com.weldemex.eslive.athena.entity.IMChatMessage
import com.weldemex.v3.eslive.LiveDataManager
import com.weldemex.v3.eslive.NetworkState
import com.weldemex.v3.eslive.adapter.ChatAdapter

/**
 * 在线聊天页面
 */
class ChatFragment : Fragment(), View.OnClickListener {

    /**
     * With no listener set, a send still passes the checks and clears the input, but the message
     * goes nowhere.
     */
    var listener: SendListener? = null
    private lateinit var imm: InputMethodManager
    private lateinit var mMessageListView: RecyclerView
    private lateinit var mChatAdapter: ChatAdapter
    private lateinit var mSend: Button
    private lateinit var mInputMessage: EditText
    private lateinit var mEmptyText: TextView
    private lateinit var mBan:ImageView

    /**
     * Starts as DISCONNECTED, so every send is refused until the host assigns another state.
     */
    var networkState = NetworkState.DISCONNECTED

    /**
     * Passed to a LengthFilter, which caps both typed and pasted text at 200 characters.
     */
    private val INPUT_MAX_LENGTH = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched once here, and used by onClick to hide the keyboard after a send.
        imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.athena_live_message_list_fragment, container, false)
        mMessageListView = view.findViewById(R.id.rv_message_list)
        mInputMessage = view.findViewById(R.id.et_send_content)
        mSend = view.findViewById(R.id.btn_send)
        mBan = view.findViewById(R.id.iv_unsend)
        mEmptyText = view.findViewById(R.id.tv_empty_text)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mChatAdapter = ChatAdapter(activity!!)
        mMessageListView.layoutManager = LinearLayoutManager(activity)
        mMessageListView.adapter = mChatAdapter
        mInputMessage.filters = arrayOf(InputFilter.LengthFilter(INPUT_MAX_LENGTH))
        mSend.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val msg = mInputMessage.text.toString()
        // Trimming rejects whitespace-only input, so "   " shows this toast; accepted text is
        // still sent untrimmed.
        if (TextUtils.isEmpty(msg.trim())) {
            Toast.makeText(activity, "发送内容不能为空", Toast.LENGTH_LONG).show()
            return
        }

        if (networkState == NetworkState.DISCONNECTED){
            Toast.makeText(activity,"网络尚未连接",Toast.LENGTH_LONG).show()
            return
        }
        // The content is read again from the input, untrimmed, and the sender name and role come
        // from LiveDataManager.roomData.client.
        listener?.onChatSend(
                IMChatMessage(
                        true,
                        LiveDataManager.roomData.client.name,
                        LiveDataManager.roomData.client.currentRole,
                        mInputMessage.text.toString()
                )
        )
        mInputMessage.setText("")
        mEmptyText.visibility = View.GONE
        // 关闭软键盘
        imm.hideSoftInputFromWindow(mInputMessage.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        // The scroll waits 250 ms here plus 100 ms inside scrollToBottom, so it runs about 350 ms
        // after the tap instead of inside this click handler.
        mEmptyText.postDelayed({
            scrollToBottom()
        }, 250)
    }

    fun appendChat(chat: IMChatMessage) {
        // Any incoming message hides the empty-list placeholder.
        mEmptyText.visibility = View.GONE
        // 判断是否处于底部
        val isBottom = !mMessageListView.canScrollVertically(1)
        // 添加消息
        mChatAdapter.insert(chat)
        // isBottom is measured before the insert, because canScrollVertically(1) is false only
        // when the list cannot move further down. A reader who has scrolled up to older messages
        // is therefore not pulled to the new one.
        if (isBottom) {
            // 保持在底部
            scrollToBottom()
        }
    }

    /**
     * muteUser and muteRoom differ only in their hint, and both discard the current draft.
     */
    fun muteUser() {
        mInputMessage.setHint(R.string.chat_student_ban_hint)
        mInputMessage.setText("")
        mInputMessage.isEnabled = false
        mBan.visibility = View.VISIBLE
        mSend.visibility = View.GONE
    }

    fun muteRoom(){
        mInputMessage.setHint(R.string.chat_all_ban_hint)
        mInputMessage.setText("")
        mInputMessage.isEnabled = false
        mBan.visibility = View.VISIBLE
        mSend.visibility = View.GONE
    }

    /**
     * Restores the hint and the controls, but not the draft that the mute methods cleared.
     */
    fun cancelMute(){
        mInputMessage.setHint(R.string.chat_input_hint)
        mInputMessage.isEnabled = true
        mBan.visibility = View.GONE
        mSend.visibility = View.VISIBLE
    }

    private fun scrollToBottom() {
        mMessageListView.postDelayed({
            mMessageListView.scrollToPosition(mChatAdapter.itemCount - 1)
        }, 100)
    }

    /**
     * The send button is the only id reported as this fragment's touch target.
     */
    fun getTouchViewIds(): IntArray {
        return intArrayOf(R.id.btn_send)
    }

    /**
     * The host implements this, and it is called once for each send that passes the blank and
     * network checks.
     */
    interface SendListener {
        fun onChatSend(message: IMChatMessage)
    }
}
