/*
 * A manual backup task bound to its owning backup system through a qualified super call. When it
 * finishes, the base finish runs first and the owner then reschedules automatic backup.
 */
package com.evrevia.acr.backup.systems;

class ManualBackupTask extends AbstractSeparableBackupSystem.BackupTask {
    final AbstractSeparableBackupSystem owner;

    ManualBackupTask(AbstractSeparableBackupSystem manualBackupTask, String key) {
        manualBackupTask.super(key);
        this.owner = manualBackupTask;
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
