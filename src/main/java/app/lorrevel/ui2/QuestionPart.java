package app.lorrevel.ui2;

/**
 * Marker type for one piece of question content, such as TextValue or ImageItem.
 */
public interface QuestionPart {
}
