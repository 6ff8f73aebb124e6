/*
 * Five constants with no fields; ordinals follow their declared order.
 */
package app.data;

public enum MediaSourceType {
    TYPE_FEED,
    TYPE_DP,
    TYPE_DOWNLOADS,
    TYPE_USERNAME,
    TYPE_STORY
}
