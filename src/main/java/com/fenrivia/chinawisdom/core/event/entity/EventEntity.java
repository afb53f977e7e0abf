/*
 * A plain holder whose getters, setters, equals, hashCode and toString come from Lombok's @Data.
 */
package com.fenrivia.chinawisdom.core.event.entity;

import lombok.Data;

/**
 * What BaseEvent.sendEvent posts on the default EventBus: one of BaseEvent's EVENT_* codes and its
 * data (any object, or null).
 */
@Data
public class EventEntity {
    private int code;
    private Object data;
}
