package com.ibm.rcp.provisioning.internal.messages;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Checks that every message field of {@link Messages} gets a text from the messages properties
 * file.
 */
public class MessagesTest {

	/**
	 * Reading the fields loads the class, which runs NLS.initializeMessages. NLS leaves a field
	 * null or sets it to "NLS missing message: ..." when its key is not in the file.
	 */
	@Test
	public void everyFieldHasAMessage() throws Exception {
		List missing = new ArrayList();
		Field[] fields = Messages.class.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			int mods = field.getModifiers();
			if (!Modifier.isPublic(mods) || !Modifier.isStatic(mods) || field.getType() != String.class) {
				continue;
			}
			String text = (String) field.get(null);
			if (text == null || text.startsWith("NLS missing message")) { //$NON-NLS-1$
				missing.add(field.getName());
			}
		}
		assertTrue("Fields without a message: " + missing, missing.isEmpty()); //$NON-NLS-1$
	}
}
