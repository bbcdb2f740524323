/*
 * The live room pushes chat lines and chat states in through the View methods, and these may
 * arrive before the view exists. Lines and states are kept in fields and shown once onViewCreated
 * builds the list and calls updateInput. Sending goes through LiveImClient's chat room for the
 * chat conversation. A line that was sent is added locally, and mInputHint doubles as the ban
 * state that decides whether the input is enabled.
 */
package com.weldemex.eslive.athena.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.contract.IMMessageListContract;
import com.weldemex.eslive.athena.entity.ChatMessageEntity;
import com.weldemex.eslive.athena.entity.EntryParams;
import com.weldemex.eslive.athena.util.Constants;
import com.weldemex.eslive.athena.util.LiveImClient;
import com.weldemex.eslive.athena.util.SendEntityFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat of the live room: the list of messages and an input sending to the room's chat
 * conversation. Ban, all-ban and a lost connection lock the input with a hint saying why.
 */
public class AthenaMessageListFragment extends Fragment implements IMMessageListContract.View {

    /**
     * Used as the message type of every chat line this fragment sends.
     */
    public static final String CHAT_MESSAGE_TYPE = "0102000500011";
    private static final String ENTRY_PARAMS = "entry_params";

    private EntryParams mEntryParams;
    /**
     * Every line in arrival order, including those that arrive before the adapter exists.
     */
    private final List<ChatMessageEntity> mMessages = new ArrayList<>();
    private RecyclerView mMessageListView;
    private EditText mInputView;
    private Button mSendView;
    private MessageAdapter mAdapter;
    // the hint of the input: chat_input_hint when chat is allowed
    private int mInputHint = R.string.chat_input_hint;
    /**
     * Starts as connected, so the input is usable until the room reports another state.
     */
    private int mConnectState = Constants.NetworkState.CONNECTED;

    /**
     * Passing the room through arguments lets the fragment get it back when Android recreates it.
     */
    public static AthenaMessageListFragment newInstance(EntryParams entryParams) {
        AthenaMessageListFragment fragment = new AthenaMessageListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ENTRY_PARAMS, entryParams);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance; otherwise getArguments() is null and this throws.
        mEntryParams = (EntryParams) getArguments().getSerializable(ENTRY_PARAMS);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.athena_message_list_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMessageListView = view.findViewById(R.id.rv_chat_messages);
        mInputView = view.findViewById(R.id.et_chat_input);
        mSendView = view.findViewById(R.id.btn_chat_send);
        mMessageListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new MessageAdapter();
        mMessageListView.setAdapter(mAdapter);
        mSendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(mInputView.getText().toString());
            }
        });
        // Applies a ban or connection state that arrived before the view existed, since those
        // calls only stored fields then.
        updateInput();
    }

    /**
     * The views a tap may hit without the keyboard being hidden.
     */
    public int[] getTouchViewIds() {
        return new int[]{R.id.et_chat_input, R.id.btn_chat_send};
    }

    private void sendMessage(String text) {
        // Whitespace-only input is rejected; for example, "  " trims to empty. Accepted text is
        // sent untrimmed.
        if (TextUtils.isEmpty(text.trim())) {
            Toast.makeText(getContext(), R.string.chat_empty_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("text", text);
        } catch (JSONException e) {
            return;
        }
        // When send reports false, the typed text is kept so the user can try again.
        boolean sent = LiveImClient.getIMClient(getContext())
                .getChatRoom(mEntryParams.getChatConversationNo())
                .send(SendEntityFactory.create(CHAT_MESSAGE_TYPE, mEntryParams.getChatConversationNo(), mEntryParams.getClientId(), data));
        if (!sent) {
            Toast.makeText(getContext(), R.string.chat_send_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        mInputView.setText("");
        // This client's own line goes into the list with its role and name from the entry params,
        // marked as not received.
        receiver(new ChatMessageEntity(false, mEntryParams.getCurrentRole(), mEntryParams.getClientName(), text, System.currentTimeMillis()));
    }

    @Override
    public void receiver(ChatMessageEntity chatMessageEntity) {
        // Added even when the view is gone; setAdapter in onViewCreated then shows every stored
        // line.
        mMessages.add(chatMessageEntity);
        if (mAdapter != null) {
            mAdapter.notifyItemInserted(mMessages.size() - 1);
            // Scrolls to the newest line; for example, with 3 messages it inserts and scrolls to
            // position 2.
            mMessageListView.scrollToPosition(mMessages.size() - 1);
        }
    }

    @Override
    public void ban() {
        // The hint is also the ban flag: updateInput enables the input only while the hint is
        // chat_input_hint.
        mInputHint = R.string.chat_student_ban_hint;
        updateInput();
    }

    @Override
    public void relieve() {
        // Lifts both ban and allBan, because both set the same field.
        mInputHint = R.string.chat_input_hint;
        updateInput();
    }

    @Override
    public void allBan() {
        mInputHint = R.string.chat_all_ban_hint;
        updateInput();
    }

    @Override
    public void setConnectState(int state) {
        mConnectState = state;
        updateInput();
    }

    private void updateInput() {
        if (mInputView == null) {
            return;
        }
        boolean connected = mConnectState == Constants.NetworkState.CONNECTED;
        // Needs both a connection and the normal hint; any ban hint keeps the input locked even
        // while connected.
        boolean enabled = connected && mInputHint == R.string.chat_input_hint;
        // While disconnected, the disconnected hint shows over any ban hint. mInputHint is kept,
        // so reconnecting restores the right hint and state.
        mInputView.setHint(connected ? mInputHint : R.string.chat_disconnected_hint);
        mInputView.setEnabled(enabled);
        mSendView.setEnabled(enabled);
        if (!enabled) {
            // Drops text typed before the lock, so it isn't left waiting in a disabled field.
            mInputView.setText("");
        }
    }

    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each line is a plain TextView that fills the row width.
            TextView textView = new TextView(parent.getContext());
            textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(textView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ChatMessageEntity message = mMessages.get(position);
            // Teacher and assistant lines get a role label; lines from any other role, or with no
            // role, get an empty one.
            String role = Constants.LiveRole.TEACHER.equals(message.getRole()) ? getString(R.string.chat_role_teacher)
                    : Constants.LiveRole.ASSISTANT.equals(message.getRole()) ? getString(R.string.chat_role_assistant) : "";
            ((TextView) holder.itemView).setText(getString(R.string.chat_line, role, message.getName(), message.getContent()));
        }

        @Override
        public int getItemCount() {
            return mMessages.size();
        }
    }
}
