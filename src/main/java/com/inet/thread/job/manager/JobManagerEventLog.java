package com.inet.thread.job.manager;

import com.inet.id.GUID;
import com.inet.logging.EventLog;
import com.inet.logging.SystemEventLog;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Supported jobmanager events.
 *
 */
public enum JobManagerEventLog {

  /**
   * A job was added to the queue.
   */
  JobQueued,

  /**
   * A job has started.
   */
  JobStart,

  /**
   * A started job has failed.
   */
  JobFailed,

  /**
   * A started job has been paused.
   */
  JobPaused,

  /**
   * A started job has finished.
   */
  JobFinished,

  /**
   * The allowed memory was exceeded.
   */
  MemoryExceeded;

  private static final EventLog<JobManagerEventLog> eventLog = EventLog.register("jobmanager");

  /**
   * Log an job event.
   *
   * @param managedJob the {@link ManageableJob} this event belongs to (null possible)
   * @param params to format the message to localized text
   */
  public void log( @Nullable ManageableJob<?, ?> managedJob, Object... params ) {
    String parentObject = null;
    String objectId = null;
    UserAccount userAccount = null;
    if( managedJob != null ) {
      GUID userAccountID = managedJob.userAccountID();
      // A job without a user account id is logged with a null user account, and no lookup is made.
      userAccount = userAccountID == null ? null : UserManager.getRecoveryEnabledInstance().getUserAccount(userAccountID);
      objectId = managedJob.uuid();
      parentObject = managedJob.job().name();
    }

    // The message key is "eventlog." followed by the constant name, so renaming a constant also
    // requires renaming its message key.
    String message = SystemEventLog.MSG.getMsg(Locale.getDefault(), "eventlog." + name(), params);
    eventLog.log(this, userAccount, message, null, objectId, parentObject);
  }
}
