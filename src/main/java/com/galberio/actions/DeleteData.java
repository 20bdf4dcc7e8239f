package com.galberio.actions;

import com.galberio.commons.ui.dialogs.Dialogs;
import com.galberio.commons.ui.dialogs.UIDialogs;
import com.galberio.core.Classifier;
import com.galberio.core.MemberInfo;
import com.galberio.data.AddOrRemoveData;
import com.galberio.data.Command;
import com.galberio.data.Data;
import com.galberio.data.UndoManager;
import com.galberio.dynamic.GetProperty;
import com.galberio.util.NamedObjects;

import org.apache.log4j.Logger;

public class DeleteData extends MyAction {

  private static Logger log = Logger.getLogger(DeleteData.class);

  private GetProperty<Data> getData;
  /**
   * Set by evaluate and used by doAction, so evaluate must run first.
   */
  private Data toDelete;

  public DeleteData(String name, GetProperty<Data> getData) {
    super(name);
    this.getData = getData;
  }

  /**
   * getData stays null, so subclasses using this constructor must override findData.
   */
  public DeleteData(String name) {
    super(name);
    this.getData = null;
  }

  /**
   * Find the data to delete.
   * 
   * Default method gets it from the 'getData' parameter set in the constructor.
   * 
   * @return The data to delete or null.
   */
  protected Data findData() {
    return getData.get();
  }

  @Override
  public void evaluate() {
    toDelete = findData();
    Classifier cl = null;
    if (toDelete instanceof Classifier) {
      cl = (Classifier) toDelete;
    } else if (toDelete instanceof MemberInfo) {
      cl = ((MemberInfo) toDelete).getClassifier();
    }
    // Data that is, or belongs to, an imported classifier gets no popup entry and cannot be
    // deleted.
    boolean popup = ((cl == null) || (cl.isImported() == false));
    setPopupAction(popup);
    setEnabled(popup && (toDelete != null));
  }

  @Override
  public void doAction() {
    log.debug(new StringBuilder().append(this).append(" doAction: toDelete=").append(toDelete).toString());
    delete(toDelete);
  }

  /**
   * Confirm deletion of the stored object.
   * @return True if delete is confirmed.
   */
  protected boolean confirmDelete() {
    return confirmDelete(toDelete);
  }

  /**
   * Public static method to confirm delete.
   * @param data The data supposed to be deleted.
   * @return True if the delete is confirmed.
   */
  public static boolean confirmDelete(Data data) {
    String message = new StringBuilder().append("Do you really want to delete '").append(data.getName()).append("'?").toString();
    Dialogs dialogs = NamedObjects.getInstance().create(Dialogs.class,UIDialogs.class);
    return dialogs.confirm("Delete", message);
  }

  /**
   * Delete the parameter through an UNDO-able command.
   * 
   * If the delete is confirmed, {@link #doDelete(Data)} is called to finally delete it.
   * 
   * @param data The data supposed to be deleted.
   */
  public static void delete(Data data) {
    // Deleting data that no longer exists is a caller error, raised before any dialog is shown.
    if (!data.exists()) throw new IllegalStateException(new StringBuilder().append(data.getName()).append(" does not exist.").toString());
    // Nothing is removed unless the user confirms.
    if (confirmDelete(data)) doDelete(data);
  }

  /**
   * Delete the parameter through an UNDO-able command.
   * 
   * No confirmation is done. Confirm the delete before calling if needed.
   * 
   * @param data must be deletable.
   */
  public static void doDelete(Data data) {
    // Runs through the UndoManager so the delete can be undone; the command text names the data.
    Command command = AddOrRemoveData.removeCommand(data, new StringBuilder().append("delete ").append(data.getName()).toString());
    UndoManager.getInstance().doCommand(command);
  }
}
