/*
 * Re-imports users from each LDAP adapter whose users were already imported, as a scheduled task
 * run. executeTask reads the matching LDAPAdapter rows and marks the current thread as a scheduled
 * run through MDHThreadLocal. It then passes each row to importLDAP, which loads the adapter's
 * form values, opens a directory context, waits for any running import to finish and then imports
 * the users. An exception from one adapter ends the loop, so later adapters are not imported in
 * that run.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapContext;

public class ADSyncronizationTask implements Task
    
{
    Logger logger = Logger.getLogger(ADSyncronizationTask.class.getName());

    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "Excecuting ADSyncronizationTask for LDAPFullUserSyncSchedule");
        try
        {
            LDAPUtil ldaputil= LDAPUtil.getInstance();
            SelectQueryImpl ldapsql= new SelectQueryImpl(Table.getTable("LDAPAdapter"));
            ldapsql.addSelectColumn(Column.getColumn("LDAPAdapter", "*"));
            // Only adapters whose ISIMPORTED column is true are selected, so adapters that were
            // never imported are left out of the scheduled sync.
            Criteria isUsersImported = new Criteria(Column.getColumn("LDAPAdapter", "ISIMPORTED"), Boolean.TRUE, 0);
            ldapsql.setCriteria(isUsersImported);
            DataObject ldapDO = DataAccessUtil.getInstance().get(ldapsql);
            Iterator ldapItr = ldapDO.getRows("LDAPAdapter");
            try {
                // The flag is set before any adapter is processed and removed in the finally
                // block, so it does not stay on the thread after this run, whether the loop ends
                // normally or throws.
                MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                while (ldapItr.hasNext()) {
                    Row ldapRow = (Row) ldapItr.next();
                    ImportLdapUserForm ldapUserForm = new ImportLdapUserForm();
                    importLDAP(ldapRow, ldaputil, ldapUserForm);
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in ADSyncronizationTask-LDAP", e);
            }
            finally {
                MDHThreadLocal.removeAdditionalInfo("isSchedule");
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in while getting AD. ADSyncronizationTask", ex);
        }
    }

    /**
     * Does nothing, so a stop request does not interrupt a sync that is already running.
     */
    public void stopTask() {
    }
    protected void importLDAP(Row ldapRow, LDAPUtil ldaputil, ImportLdapUserForm ldapUserForm) throws Exception {
        // LDAP_ID is read as a Long and turned into the String id that the LDAPUtil calls use.
        Long ldapIdL = (Long) ldapRow.get("LDAP_ID");
        String ldapId = ldapIdL.toString();
        logger.log(Level.INFO, "import started for ldap id::{0}", ldapId);
        ldaputil.setLDAPFormValues(ldapId, ldapUserForm, ldapRow);
        LdapContext ldapContext = ldaputil.getLdapEnumeration(ldapId, ldapUserForm);
        // Polls every 4 seconds with no upper limit until no other import is running; the
        // directory context was opened before this wait, and an interrupt during sleep propagates
        // out of importLDAP.
        while (ldaputil.isLdapImportInProgress()) {
            logger.log(Level.INFO, "LDAP import in progress, waiting for ldap id::{0}", ldapId);
            Thread.sleep(4000);
        }
        TreeMap status = ldaputil.importUsers(ldapContext, ldapUserForm);
        logger.log(Level.INFO, "imported ldap id:: {0} ::status info:: {1}", new Object[]{ldapId, status});
    }
    
}
