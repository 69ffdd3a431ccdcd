package event;

/**
 * Posted on EventBus after a download task has been added.
 */
public class DownloadAddedEvent {
}
