package app.lorrevel.ui2;

/**
 * Marker type for one piece of question content, such as TextPart or ImagePart.
 */
public interface QuestionPart {
}
