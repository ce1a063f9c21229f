/*
 * Maps an abstract workflow manager type to its concrete class for the current workflow type.
 * CLASSIC selects the V1 classes and CHROMECAST selects the V2 classes, for four known base types.
 * Any other input is returned unchanged.
 */
package tv.belsario.ui.workflows;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayVideoOnTVManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.v1.deviceSelection.DeviceSelectionCardManagerV1;
import tv.belsario.ui.workflows.v1.entryPoint.EntryPointManagerV1;
import tv.belsario.ui.workflows.v1.playVideoOnTV.PlayVideoOnTVManagerV1;
import tv.belsario.ui.workflows.v1.playVideoOnTV.PlayerCardManagerV1;
import tv.belsario.ui.workflows.v2.DeviceSelectionCardManagerV2;
import tv.belsario.ui.workflows.v2.EntryPointManagerV2;
import tv.belsario.ui.workflows.v2.PlayVideoOnTVManagerV2;
import tv.belsario.ui.workflows.v2.PlayerCardManagerV2;

public class UiWorkflowStateManagerFactory {

  private LayoutsConfig mLayoutsConfig;

  public UiWorkflowStateManagerFactory(LayoutsConfig layoutsConfig) {
    this.mLayoutsConfig = layoutsConfig;
  }

  /*
   * Returns the state manager class based on LayoutsConfig.getWorkflowType().
   */
  public Class create(Class clazz) {

    // The workflow type is read again on every call, so a change in the config affects later
    // lookups but not classes already handed out.
    LayoutsConfig.WorkflowType workflowType = mLayoutsConfig.getWorkflowType();

    // Identity comparison means only the exact base class is mapped. A subclass passed in falls
    // through to the final return. Example: EntryPointManager.class with CHROMECAST gives
    // EntryPointManagerV2.class.
    if (EntryPointManager.class == clazz) {
      if (LayoutsConfig.WorkflowType.CLASSIC.equals(workflowType)) {
        return EntryPointManagerV1.class;
      } else if (LayoutsConfig.WorkflowType.CHROMECAST.equals(workflowType)) {
        return EntryPointManagerV2.class;
      }
    }

    if (DeviceSelectionCardManager.class == clazz) {
      if (LayoutsConfig.WorkflowType.CLASSIC.equals(workflowType)) {
        return DeviceSelectionCardManagerV1.class;
      } else if (LayoutsConfig.WorkflowType.CHROMECAST.equals(workflowType)) {
        return DeviceSelectionCardManagerV2.class;
      }
    }

    if (PlayVideoOnTVManager.class == clazz) {
      if (LayoutsConfig.WorkflowType.CLASSIC.equals(workflowType)) {
        return PlayVideoOnTVManagerV1.class;
      } else if (LayoutsConfig.WorkflowType.CHROMECAST.equals(workflowType)) {
        return PlayVideoOnTVManagerV2.class;
      }
    }

    if (PlayerCardManager.class == clazz) {
      if (LayoutsConfig.WorkflowType.CLASSIC.equals(workflowType)) {
        return PlayerCardManagerV1.class;
      } else if (LayoutsConfig.WorkflowType.CHROMECAST.equals(workflowType)) {
        return PlayerCardManagerV2.class;
      }
    }

    // Reached for unmapped classes, and for mapped ones when the workflow type is neither CLASSIC
    // nor CHROMECAST (including null, since CLASSIC.equals(null) is false).
    return clazz;
  }
}
