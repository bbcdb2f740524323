/*
 * Shows chat messages in a RecyclerView in arrival order. insert appends to the backing list and
 * notifies only the new last row. onBindViewHolder copies a message's name, role and content into
 * the row views, which the holder looks up once when it is created.
 */
package com.weldemex.v3.eslive.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weldemex.eslive.R
import com.weldemex.eslive.athena.entity.IMChatMessage

/**
 * 聊天消息列表：每条显示发送者名字、角色和内容
 */
class ChatAdapter(context: Context) : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private val messages = mutableListOf<IMChatMessage>()

    fun insert(message: IMChatMessage) {
        messages.add(message)
        notifyItemInserted(messages.size - 1)
    }

    override fun getItemCount(): Int = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the layout params.
        return ChatViewHolder(inflater.inflate(R.layout.athena_chat_item, parent, false))
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val message = messages[position]
        holder.name.text = message.name
        holder.role.text = message.role
        holder.content.text = message.content
    }

    class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_chat_name)
        val role: TextView = itemView.findViewById(R.id.tv_chat_role)
        val content: TextView = itemView.findViewById(R.id.tv_chat_content)
    }
}
