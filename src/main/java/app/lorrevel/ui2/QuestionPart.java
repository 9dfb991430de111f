package app.lorrevel.ui2;

/**
 * Marker type for one piece of question content, such as TextValue or ImageItem.
 */
public sealed interface QuestionPart permits TextValue, ImageItem {
}
