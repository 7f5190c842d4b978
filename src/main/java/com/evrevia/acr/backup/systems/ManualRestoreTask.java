/*
 * A manual restore task bound to its owning backup system through a qualified super call. When it
 * finishes, the base finish and refresh run first, then the owner reschedules automatic backup.
 */
package com.evrevia.acr.backup.systems;

class ManualRestoreTask extends AbstractSeparableBackupSystem.RestoreTask {
    final AbstractSeparableBackupSystem owner;

    ManualRestoreTask(AbstractSeparableBackupSystem manualRestoreTask, String key) {
        manualRestoreTask.super(key);
        this.owner = manualRestoreTask;
    }

    protected void onPostExecute(String result) {
        finishTask(result);
    }

    @Override
    protected void finishTask(String _error) {
        super.finishTask(_error);
        owner.scheduleAutoBackup();
    }
}
