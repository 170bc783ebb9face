/*
 * Non-selectable row with MESSAGE_CODE that shows only the given text.
 */
package com.renvovo.mobile.android.lib.framework.list;

public class MessageListItem extends ListItem {

    public MessageListItem(String messageText) {
        super(MESSAGE_CODE);
        
        mainText = messageText;
        isSelectable = false;
    }
}
