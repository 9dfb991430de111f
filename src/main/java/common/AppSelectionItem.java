package common;

/**
 * One row of the managed-app list: a heading (HeadingItem), a notice (TextInfo), a strip of
 * selected apps (Selected) or an app that can be added (Candidate).
 */
public interface AppSelectionItem {
}
