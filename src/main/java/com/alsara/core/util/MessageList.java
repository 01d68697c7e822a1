package com.alsara.core.util;

import java.util.ArrayList;

/**
 * 可排序的消息列表
 */
public final class MessageList extends ArrayList {
}
