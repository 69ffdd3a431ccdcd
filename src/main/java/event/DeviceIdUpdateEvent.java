package event;

/**
 * Posted on EventBus when the device id or token has been read or refreshed.
 */
public class DeviceIdUpdateEvent {
}
