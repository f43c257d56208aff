/*
 * Runs four targets of listener.xml and records every sub-task name set on the progress monitor;
 * the expected list shows that build, validate and runDeploy each set one sub-task, in target
 * order, while clean sets none.
 */
package com.drasaren.ant;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * Runs a build the way Eclipse's Ant runner does, with its ProgressBuildListener around a
 * progress monitor, and AevAntBuildListener added as a -listener.
 */
public class AevAntBuildListenerTest {

	@Test
	public void buildValidateAndDeployTargetsSetTheSubTask() throws Exception {
		List<String> subTasks = new ArrayList<>();
		// Only subTask is overridden, so every other progress call does nothing and the list holds
		// just the sub-task names, in call order.
		IProgressMonitor monitor = new NullProgressMonitor() {
			@Override
			public void subTask(String aName) {
				subTasks.add(aName);
			}
		};
		List<String> targets = List.of("build", "validate", "clean", "runDeploy"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Project project = new AntBuild("listener.xml").getProject(); //$NON-NLS-1$
		project.addBuildListener((BuildListener) Class.forName("org.eclipse.ant.internal.core.ant.ProgressBuildListener") //$NON-NLS-1$
				.getConstructor(Project.class, List.class, IProgressMonitor.class).newInstance(project, targets, monitor));
		project.addBuildListener(new AevAntBuildListener());

		// executeTarget does not fire buildStarted, so it is fired by hand before the first
		// target, letting the listeners see a build start.
		project.fireBuildStarted();
		for (String target : targets) {
			project.executeTarget(target);
		}

		assertEquals(List.of(AeMessages.getString("AevAntBuildListener.Build"), //$NON-NLS-1$
				AeMessages.getString("AevAntBuildListener.Validate"), //$NON-NLS-1$
				AeMessages.getString("AevAntBuildListener.Deploy")), subTasks); //$NON-NLS-1$
	}
}
