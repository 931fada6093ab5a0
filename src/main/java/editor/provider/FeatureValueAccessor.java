/*
 * Declares checking whether a feature can be edited, and writing it from text.
 */
package editor.provider;

public interface FeatureValueAccessor {
    public boolean canEdit(Object object, Object feature);
    
    public void setFeatureValue(Object object, Object feature, String value);
}
