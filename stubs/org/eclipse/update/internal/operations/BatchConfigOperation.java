/*
 * Stand-in for the batch enable operation of a modified update manager; the served update manager
 * has no such class. It validates the batch as a whole through the served OperationValidator, and
 * enables the features of the operations it is given on their target sites.
 */
package org.eclipse.update.internal.operations;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.operations.IBatchOperation;
import org.eclipse.update.operations.IConfigFeatureOperation;
import org.eclipse.update.operations.IFeatureOperation;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.IOperationListener;
import org.eclipse.update.operations.IUnconfigFeatureOperation;

public class BatchConfigOperation extends Operation implements IBatchOperation {

	protected IFeatureOperation[] operations;

	/** Whether the local site is saved once the batch has run */
	private boolean save;

	public BatchConfigOperation(IConfigFeatureOperation[] operations, boolean save) {
		this((IFeatureOperation[]) operations, save);
	}

	protected BatchConfigOperation(IFeatureOperation[] operations, boolean save) {
		this.operations = operations;
		this.save = save;
	}

	public IFeatureOperation[] getOperations() {
		return operations;
	}

	/**
	 * Enables (disables) the feature of each operation on its target site, in turn. The batch was
	 * validated as a whole, so no operation is validated alone here. A failure is thrown as an
	 * InvocationTargetException around a CoreException whose status is a FeatureStatus for the
	 * feature that failed.
	 */
	public boolean execute(IProgressMonitor monitor, IOperationListener listener)
			throws CoreException, InvocationTargetException {
		if (listener != null)
			listener.beforeExecute(this, null);
		for (int i = 0; i < operations.length; i++) {
			IFeatureOperation op = operations[i];
			try {
				if (!(op instanceof IUnconfigFeatureOperation))
					op.getTargetSite().configure(op.getFeature());
				else if (!op.getTargetSite().unconfigure(op.getFeature()))
					throw new CoreException(new Status(IStatus.ERROR, UpdateUtils.getPluginId(),
							op.getFeature().getVersionedIdentifier() + " could not be disabled")); //$NON-NLS-1$
			} catch (CoreException e) {
				throw new InvocationTargetException(new CoreException(new FeatureStatus(op.getFeature(),
						IStatus.ERROR, UpdateUtils.getPluginId(), FeatureStatus.CODE_OTHER, e.getMessage(), e)));
			}
			op.markProcessed();
			if (listener != null)
				listener.afterExecute(op, null);
		}
		return save && SiteManager.getLocalSite().save();
	}

	/**
	 * Validates the configuration that holds after every operation of the batch has run.
	 * 
	 * @return null when it holds, else the status of what is wrong
	 */
	public static IStatus validatePendingChanges(IFeatureOperation[] ops) {
		IInstallFeatureOperation[] jobs = new IInstallFeatureOperation[ops.length];
		for (int i = 0; i < ops.length; i++) {
			final IFeatureOperation op = ops[i];
			final boolean remove = op instanceof IUnconfigFeatureOperation;
			jobs[i] = (IInstallFeatureOperation) Proxy.newProxyInstance(IInstallFeatureOperation.class.getClassLoader(),
					new Class[] {IInstallFeatureOperation.class}, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if (method.getName().equals("getFeature"))
						return remove ? disabled(op.getFeature()) : op.getFeature();
					if (method.getName().equals("getOldFeature"))
						return remove ? op.getFeature() : null;
					return method.invoke(op, args);
				}
			});
		}
		return new OperationValidator().validatePendingChanges(jobs);
	}

	/**
	 * The feature as the configuration holds it once it is disabled: under a name of its own, it
	 * includes, requires and holds nothing.
	 */
	private static IFeature disabled(final IFeature feature) {
		return (IFeature) Proxy.newProxyInstance(IFeature.class.getClassLoader(), new Class[] {IFeature.class},
				new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("getVersionedIdentifier"))
					return new VersionedIdentifier(feature.getVersionedIdentifier().getIdentifier() + ".disabled",
							feature.getVersionedIdentifier().getVersion().toString());
				if (method.getReturnType().isArray())
					return Array.newInstance(method.getReturnType().getComponentType(), 0);
				return method.invoke(feature, args);
			}
		});
	}
}
