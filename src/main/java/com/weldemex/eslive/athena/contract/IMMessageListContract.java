package com.weldemex.eslive.athena.contract;

import com.weldemex.eslive.athena.entity.ChatMessageEntity;

/**
 * What the live room tells its chat list.
 */
public class IMMessageListContract {
    public interface View {
        void receiver(ChatMessageEntity chatMessageEntity);

        /** This client may not chat. */
        void ban();

        /** Chat is allowed again. */
        void relieve();

        /** Nobody of this client's role may chat. */
        void allBan();

        /** Constants.NetworkState of the IM connection. */
        void setConnectState(int state);
    }
}
