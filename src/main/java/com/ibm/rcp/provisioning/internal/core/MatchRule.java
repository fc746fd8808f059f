package com.ibm.rcp.provisioning.internal.core;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.update.core.VersionedIdentifier;

/**
 * Supported rules that determine how version ranges are interpreted for installation. These
 * correspond one-to-one with the isXxx() methods on PluginVersionIdentifier.
 */
public class MatchRule {
	private static final String CLAZZ_NAME = MatchRule.class.getName();

	private static final String PKG = MatchRule.class.getPackage().getName();

	private static Logger _logger = Logger.getLogger(PKG);

	private static final String PERFECTSTR = "perfect"; //$NON-NLS-1$
	private static final String EQUIVALENTSTR = "equivalent"; //$NON-NLS-1$
	private static final String COMPATIBLESTR = "compatible"; //$NON-NLS-1$
	private static final String GREATER_OR_EQUALSTR = "greaterOrEqual"; //$NON-NLS-1$

	private final String rule;

	private final Method method;

	/**
	 * Each rule is bound once to one PluginVersionIdentifier method taking a single
	 * PluginVersionIdentifier argument; any rule string not matched below falls back to
	 * isCompatibleWith, so COMPATIBLESTR needs no branch of its own.
	 */
	private MatchRule(String rule) {
		this.rule = rule;
		Class pluginVersionIdentifierClass = PluginVersionIdentifier.class;
		Class paramTypes[] = {pluginVersionIdentifierClass};
		try {
			if (rule.equals(PERFECTSTR)) { //$NON-NLS-1$
				method = pluginVersionIdentifierClass.getMethod("isPerfect", paramTypes);
			} else if (rule.equals(EQUIVALENTSTR)) { //$NON-NLS-1$
				method = pluginVersionIdentifierClass.getMethod("isEquivalentTo", paramTypes);
			} else if (rule.equals(GREATER_OR_EQUALSTR)) { //$NON-NLS-1$
				method = pluginVersionIdentifierClass.getMethod("isGreaterOrEqualTo", paramTypes);
			} else {
				method = pluginVersionIdentifierClass.getMethod("isCompatibleWith", paramTypes);
			}
		} catch (final NoSuchMethodException ex) {
			_logger.throwing(CLAZZ_NAME, "MatchRule", ex);
			throw new RuntimeException(MatchRule.class.getName()
					+ ".MatchRule(String): ERROR - " + "unexpected missing method in PluginVersionIdentifier class! "
					+ "\n" + ex, ex);
		}
	}

	@Override
	public String toString() {
		return rule;
	}

	/**
	 * These constants are declared after the string and logger fields on purpose, because static
	 * initializers run in textual order and the constructor needs those fields already assigned.
	 */
	public static final MatchRule PERFECT = new MatchRule(PERFECTSTR);
	public static final MatchRule EQUIVALENT = new MatchRule(EQUIVALENTSTR);
	public static final MatchRule COMPATIBLE = new MatchRule(COMPATIBLESTR);
	public static final MatchRule GREATER_OR_EQUAL = new MatchRule(GREATER_OR_EQUALSTR);

	/**
	 * @param pviThis
	 * @param pviOther
	 * @return true if (pviThis satisfies this rule relative to pviOther), false otherwise.
	 * @see {@link PluginVersionIdentifier#isCompatibleWith(PluginVersionIdentifier)} {@link PluginVersionIdentifier#isEquivalentTo(PluginVersionIdentifier)}
	 *      {@link PluginVersionIdentifier#isPerfect(PluginVersionIdentifier)} {@link PluginVersionIdentifier#isGreaterOrEqualTo(PluginVersionIdentifier)}
	 */
	public boolean test(PluginVersionIdentifier pviThis, PluginVersionIdentifier pviOther) {
		final Object[] args = {pviOther};
		boolean result = false;
		try {
			// Calls the bound method on pviThis with pviOther as argument, so the result reads as
			// "pviThis isXxx pviOther"; swapping the two changes the meaning for every rule except
			// equivalence-style checks.
			final Object ret = method.invoke(pviThis, args);
			// The bound methods all return boolean, so the reflective result is always a Boolean
			// here.
			result = ((Boolean) ret).booleanValue();
		} catch (final Exception ex) {
			_logger.throwing(CLAZZ_NAME, "MatchRule", ex);
			throw new RuntimeException(MatchRule.class.getName()
					+ ".test(): ERROR - "
					+ "unexpected exception invoking method in PluginVersionIdentifier class! " + "\n" + ex, ex);
		}
		return result;
	}

	/**
	 * @param viThis
	 * @param viOther
	 * @return true if (the version of viThis satisfies this rule relative to the version of
	 *         viOther), AND the identifiers of viThis and viOther are equal; return false otherwise.
	 */
	public boolean test(VersionedIdentifier viThis, VersionedIdentifier viOther) {
		boolean result = false;
		// Identifiers must match exactly, case included, before versions are compared; different
		// features always yield false whatever the rule.
		if (viThis.getIdentifier().equals(viOther.getIdentifier())) {
			result = test(viThis.getVersion(), viOther.getVersion());
		}
		return result;
	}

	/**
	 * Parsing is lenient: surrounding whitespace and letter case are ignored, and any unknown or
	 * empty text yields COMPATIBLE. A null argument throws from trim().
	 */
	public static MatchRule toMatchRule(String s) {
		final String trimmed = s.trim();
		if (trimmed.equalsIgnoreCase(PERFECTSTR)) {
			return PERFECT;
		} else if (trimmed.equalsIgnoreCase(EQUIVALENTSTR)) {
			return EQUIVALENT;
		} else if (trimmed.equalsIgnoreCase(GREATER_OR_EQUALSTR)) {
			return GREATER_OR_EQUAL;
		} else { // COMPATIBLE is default
			return COMPATIBLE;
		}
	}
}
