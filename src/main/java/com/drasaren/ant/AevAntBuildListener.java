package com.drasaren.ant;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This build listener shows the name of the running build, validate or deploy target
 * as a sub task of the Eclipse progress monitor.
 * 
 */
@SuppressWarnings("restriction")
public class AevAntBuildListener implements BuildListener
{
    /* (non-Javadoc)
     * @see org.apache.tools.ant.BuildListener#buildStarted(org.apache.tools.ant.BuildEvent)
     */
    public void buildStarted(BuildEvent aEvent)
    {
    }

    /* (non-Javadoc)
     * @see org.apache.tools.ant.BuildListener#buildFinished(org.apache.tools.ant.BuildEvent)
     */
    public void buildFinished(BuildEvent aEvent)
    {
    }

    /* (non-Javadoc)
     * @see org.apache.tools.ant.BuildListener#targetStarted(org.apache.tools.ant.BuildEvent)
     * 
     * found workaround to get IProgressMonitor instance
     */
    public void targetStarted(BuildEvent aEvent) {
    	// The progress monitor is not exposed to listeners. It is read through reflection from the
    	// private "projects" map and "mainMonitor" fields of the Ant progress listener, found by
    	// class name. If those names change, the lookup fails quietly and no sub task is shown.
    	IProgressMonitor progressMonitor = null;
    	Iterator listeners = aEvent.getProject().getBuildListeners().iterator();
    	// Stops scanning listeners once one of them yielded a monitor.
    	while(listeners.hasNext() && progressMonitor==null) {
    		BuildListener l = (BuildListener) listeners.next();
    		if (!"org.eclipse.ant.internal.core.ant.ProgressBuildListener".equals(l.getClass().getName())) {
    			continue;
    		}
    		
    		try {	// This is going to be a little painful
    			Field f = l.getClass().getDeclaredField("projects");
    			if (f != null) {
    				f.setAccessible(true);
    				Map projects = (Map)f.get(l);
    				if (projects != null) {
    					Iterator i = projects.values().iterator();
    					// The inner loop does not stop at the first hit, so the last project
    					// monitor in the map wins.
    					while (i.hasNext()) {
    						Object o = i.next();
    						if (!"org.eclipse.ant.internal.core.ant.ProgressBuildListener$ProjectMonitors".equals(o.getClass().getName())) {
    							continue;
    						}
    						f = o.getClass().getDeclaredField("mainMonitor");
    						if (f != null) {
    							f.setAccessible(true);
    							Object r = f.get(o);
    							if (r instanceof IProgressMonitor) {
    								progressMonitor = (IProgressMonitor) r;
    							}
    						}
    					}
    				}
    			}
    		} catch (Throwable aThrowable) {
    			// Exceptions here are not a big deal anyway, we will not break anything if we couldn't show progress.
    		}
    	}
    	
    	// Nothing is reported when no monitor could be found.
    	if (progressMonitor == null) {
    		return;
    	}
    	
        String name = aEvent.getTarget().getName();
        
        // Only these target names produce a sub task. "deploy", "run" and "runDeploy" share one
        // message, and every other target leaves the current text unchanged.
        if ("build".equals(name)) { //$NON-NLS-1$
        	progressMonitor.subTask(AeMessages.getString("AevAntBuildListener.Build"));	//$NON-NLS-1$
        } else if ("validate".equals(name)) { //$NON-NLS-1$
        	progressMonitor.subTask(AeMessages.getString("AevAntBuildListener.Validate")); //$NON-NLS-1$
        } else if ("deploy".equals(name) || "run".equals(name) || "runDeploy".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        	progressMonitor.subTask(AeMessages.getString("AevAntBuildListener.Deploy")); //$NON-NLS-1$
        }
    }

    /* (non-Javadoc)
     * @see org.apache.tools.ant.BuildListener#targetFinished(org.apache.tools.ant.BuildEvent)
     */
    public void targetFinished(BuildEvent aEvent)
    {
    }

    /* (non-Javadoc)
     * @see org.apache.tools.ant.BuildListener#taskStarted(org.apache.tools.ant.BuildEvent)
     */
    public void taskStarted(BuildEvent aEvent)
    {
    }

    /* (non-Javadoc)
     * @see org.apache.tools.ant.BuildListener#taskFinished(org.apache.tools.ant.BuildEvent)
     */
    public void taskFinished(BuildEvent aEvent)
    {
    }

    /* (non-Javadoc)
     * @see org.apache.tools.ant.BuildListener#messageLogged(org.apache.tools.ant.BuildEvent)
     */
    public void messageLogged(BuildEvent aEvent)
    {
    }


}
