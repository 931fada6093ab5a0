/*
 * Reads the value of one EMF attribute from model objects, and supplies a java.text.Format that
 * converts values of that attribute's data type to and from strings through EcoreUtil. The
 * constructor builds the format once through the overridable createFormat, so serialize and
 * getFormat work on the same attribute.
 */
package editor.provider;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Objects;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class AttributeValueAccessor implements ValueSequencer {

	public static class EDataTypeFormat extends Format {
		private static final long serialVersionUID = 1L;

		protected final EDataType eDataType;

		public EDataTypeFormat(EDataType eDataType) {
			this.eDataType = Objects.requireNonNull(eDataType, "eDataType");
		}

		public EDataType getEDataType() {
			return eDataType;
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// Records where the appended text starts and ends in pos, so callers can find it in a
			// buffer that already held text.
			pos.setBeginIndex(toAppendTo.length());
			String text = EcoreUtil.convertToString(eDataType, obj);
			toAppendTo.append(text);
			pos.setEndIndex(toAppendTo.length());
			return toAppendTo;
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			// Treats everything from the parse index to the end as one value and moves the index
			// to the end, so the whole rest of the source counts as consumed.
			int begin = pos.getIndex();
			String text = source.substring(begin);
			pos.setIndex(source.length());
			return EcoreUtil.createFromString(eDataType, text);
		}
	}

	private final Format format;

	private final EAttribute attribute;

	public AttributeValueAccessor(EAttribute attribute) {
		Objects.requireNonNull(attribute, "attribute");
		format = createFormat(attribute);
		this.attribute = attribute;
	}

	@Override
	public Object serialize(Object object) {
		// An object whose class does not have this attribute yields null instead of making eGet
		// fail.
		if (attribute.getEContainingClass().isInstance(object)) {
			return ((EObject) object).eGet(attribute);
		}
		return null;
	}

	@Override
	public Format getFormat() {
		return format;
	}

	protected Format createFormat(EAttribute attribute) {
		return new EDataTypeFormat(attribute
				.getEAttributeType());
	}
}
