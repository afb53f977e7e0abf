package com.fenrivia.chinawisdom.core.event.entity;

import lombok.Data;

/**
 * EventBus 事件实体: BaseEvent.sendEvent posts it, BaseAppView and BaseAppPresenter receive it.
 */
@Data
public class EventEntity {
    // 事件编号, BaseEvent.EVENT_*
    private int code;
    // 事件数据, may be null
    private Object data;
}
