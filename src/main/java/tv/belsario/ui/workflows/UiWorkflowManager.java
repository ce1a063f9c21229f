/*
 * Picks and builds the entry point manager for the configured workflow type, and exposes the
 * workflow state reached through it. getStateForClass asks a lazily created factory which concrete
 * class to use. getEntryPointManager builds that class by reflection and falls back to
 * EntryPointManagerV1 if that fails. Each manager it returns is also kept as the last created one,
 * and the getLast* methods read their state from that manager.
 */
package tv.belsario.ui.workflows;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v1.entryPoint.EntryPointManagerV1;
import tv.belsario.utils.Logger;

public class UiWorkflowManager {

  private static final String LOG_TAG = "UIWorkflowManager";

  private LayoutsConfig mLayoutsConfig;

  private UiWorkflowStateManagerFactory mUIWorkflowStateManagerFactory;

  private EntryPointManager mLastCreatedEntryPointManager;

  @SuppressWarnings("unused")
  private UiWorkflowManager() {}

  public UiWorkflowManager(LayoutsConfig layoutsConfig) {
    this.mLayoutsConfig = layoutsConfig;
  }

  /**
   * Returns a class rather than an instance. The factory is created on the first call and keeps
   * the LayoutsConfig passed to the constructor.
   */
  public Class getStateForClass(Class clazz) {
    if (null == mUIWorkflowStateManagerFactory) {
      mUIWorkflowStateManagerFactory = new UiWorkflowStateManagerFactory(mLayoutsConfig);
    }
    return mUIWorkflowStateManagerFactory.create(clazz);
  }

  /**
   * Always returns a non-null manager and records it as the last created one, so
   * getLastWorkflowState sees the newest manager.
   */
  public EntryPointManager getEntryPointManager() {

    // 1. Get the right class
    Class entryPointManagerClass = getStateForClass(EntryPointManager.class);

    // 2. Instantiate it

    EntryPointManager entryPointManager = null;
    // The resolved class needs a public no-arg constructor. If any reflective step throws, the
    // exception is only printed and entryPointManager stays null.
    try {
      Constructor ctor = entryPointManagerClass.getConstructor();
      entryPointManager = (EntryPointManager) ctor.newInstance();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }

    Logger.v(LOG_TAG, "Setting LastEntryPointManager");

    // A null here means reflection failed, for example when the factory returned a class that
    // cannot be built this way. EntryPointManagerV1 is then used.
    if (null != entryPointManager) {
      mLastCreatedEntryPointManager = entryPointManager;
    } else {
      Logger.e(LOG_TAG, "Error constructing EntryPointManager");
      entryPointManager = new EntryPointManagerV1();
      mLastCreatedEntryPointManager = entryPointManager;
    }

    return entryPointManager;
  }

  @Nullable
  public EntryPointManager getLastCreatedEntryPointManager() {
    return mLastCreatedEntryPointManager;
  }

  @VisibleForTesting
  public void setLastCreatedEntryPointManager(@Nullable EntryPointManager entryPointManager) {
    mLastCreatedEntryPointManager = entryPointManager;
  }

  // Traverses to the root node and returns its workflow state
  @NonNull
  public UIWorkflowState getWorkflowState(@NonNull TreeStateManager stateManager) {
    // Precondition: the root must be an EntryPointManager, otherwise the cast throws
    // ClassCastException.
    TreeStateManager root = stateManager.getRoot();
    // Assumption: Root node will always be entry point manager
    EntryPointManager rootEntryPointManager = (EntryPointManager) root;
    return rootEntryPointManager.getWorkflowState();
  }

  @Nullable
  public UIWorkflowState getLastWorkflowState() {
    // Stays null until getEntryPointManager or the test setter has stored a manager.
    UIWorkflowState workflowState = null;
    if (null != mLastCreatedEntryPointManager) {
      workflowState = mLastCreatedEntryPointManager.getWorkflowState();
    }
    return workflowState;
  }

  @NonNull
  public EntryPointManager.EntryPoint getLastWorkflowEntryPoint() {
    // Returns UNKNOWN when no manager has been created yet, so callers never get null.
    EntryPointManager.EntryPoint entryPoint = EntryPointManager.EntryPoint.UNKNOWN;
    UIWorkflowState uiWorkflowState = getLastWorkflowState();
    if (null != uiWorkflowState) {
      entryPoint = uiWorkflowState.getEntryPoint();
    }
    return entryPoint;
  }
}
