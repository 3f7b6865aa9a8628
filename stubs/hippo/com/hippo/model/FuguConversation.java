// Stand-in for the chat SDK's com.hippo.model.FuguConversation: the conversation a chat push opens, serialised with Gson.
package com.hippo.model;

import com.google.gson.annotations.SerializedName;

public class FuguConversation {
    @SerializedName("channel_id")
    private Long channelId = -1L;
    @SerializedName("en_user_id")
    private String enUserId;
    @SerializedName("user_id")
    private Long userId = -1L;
    @SerializedName("label")
    private String label;
    @SerializedName("label_id")
    private Long labelId = -1L;
    @SerializedName("disable_reply")
    private Integer disableReply;
    @SerializedName("isOpenChat")
    private boolean openChat;
    @SerializedName("startChannelsActivity")
    private boolean startChannelsActivity;

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public void setEnUserId(String enUserId) {
        this.enUserId = enUserId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public void setDisableReply(Integer disableReply) {
        this.disableReply = disableReply;
    }

    public void setOpenChat(boolean openChat) {
        this.openChat = openChat;
    }

    public void setStartChannelsActivity(boolean startChannelsActivity) {
        this.startChannelsActivity = startChannelsActivity;
    }
}
