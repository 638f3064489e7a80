/*
 * Runs a scheduled notification job for note mentions. execute reads the job input as JSON
 * together with its object store, and only when ENTITY_NAME is "NOTES" does it act: it sends the
 * mention e-mail for the stored notes DataObject, then a tech-space notification to the mentioned
 * user ids. Any other entity name only logs the start and end of the job. The timeout and failure
 * hooks log the job id and hand over to the base executor.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonMailNotificationJobExecutor extends BaseJobExecutorImpl
{
	private static final Logger LOGGER = Logger.getLogger(CommonMailNotificationJobExecutor.class.getName()); 
	
	public CommonMailNotificationJobExecutor(JobInfoObject jobInfoObject) 
	{
		super(jobInfoObject);
		LOGGER.log(Level.FINE, "Constructor called with jobInfoObject: {0}", this.jobInfoObject);
	}
	
	public void execute() throws Exception
	{
		LOGGER.log(Level.INFO, "Started processing job Id::{0}",jobInfoObject.getJobId());
		LOGGER.log(Level.FINE, "jobInfoObject: {0}",jobInfoObject);
		JobInput jobInput = jobInfoObject.getJobInput();
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		LOGGER.log(Level.FINE, "execute:::jobInput: {0}; jobInputObjectStore: {1}", new Object[]{jobInput, jobInputObjectStore});

		// optString yields an empty string for a missing key, so a job without ENTITY_NAME skips
		// the branch.
		String entityName=jobInputJSONObject.optString("ENTITY_NAME");
		if("NOTES".equals(entityName))
		{
			// The notes DataObject travels in the object store rather than in the JSON input,
			// under the key "NotesDO".
			DataObject notesDO = (DataObject) jobInputObjectStore.getObject("NotesDO");
			
			String toAddress=jobInputJSONObject.optString("MENTION_EMAILS");
			JSONObject extraParams=jobInputJSONObject.optJSONObject("MENTION_EXTRA_PARAM");
			String parentEntity = jobInputJSONObject.optString("PARENT_ENTITY");
			// optLong gives 0 when PARENT_ENTITY_ID is missing or not a number.
			Long parentEntityId = jobInputJSONObject.optLong("PARENT_ENTITY_ID");
			String template  = jobInputJSONObject.optString("NOTIFY_TEMPLATE");
			String baseTable = jobInputJSONObject.optString("BASE_TABLE");
			String noteEntity = jobInputJSONObject.optString("NOTE_ENTITY");
			// The e-mail is sent before the tech-space step, and both steps use the NotesAPIUtil
			// instance for the parent entity.
			NotesAPIUtil.getInstance(parentEntity).sendImmediateMentionNotification(template, toAddress, "E-Mail", notesDO, extraParams, parentEntity, parentEntityId, baseTable, Entity.getByName(noteEntity));
			
			String notifyType = NotesAPIUtil.getInstance(parentEntity).getNotifyTypeForDynamicNotification(parentEntity);
			String module=NotesAPIUtil.getInstance(parentEntity).getModuleNameForDynamicNotification(parentEntity);
			JSONArray mentionUsers=jobInputJSONObject.optJSONArray("MENTION_USERS");
			ArrayList<Long> mentions= new ArrayList<Long>();
			// A missing or empty MENTION_USERS leaves the list empty, and it is still passed on to
			// sendTechSpaceNotification.
			if(mentionUsers!=null&&mentionUsers.length()>0)
			{
				for(int i=0;i<mentionUsers.length();i++)
				{
					// getLong throws a JSONException for an entry that is not a number, which
					// leaves execute with that exception.
					mentions.add(mentionUsers.getLong(i));
				}
			}
			
			NotesAPIUtil.getInstance(parentEntity).sendTechSpaceNotification(notifyType, module, parentEntityId, mentions);
			
		}
		LOGGER.log(Level.INFO, "Successfully executed the job Id:: {0}",jobInfoObject.getJobId());
	}
	
	/**
	 * Logs the timed-out job id before the base executor handles the timeout.
	 */
	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception
	{
		LOGGER.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: {0}", jobInfoObject.getJobId());
		super.onJobExecutionTimeOut(toe);
	}
	
	@Override
	public void onJobExecutionFailure(Exception e) throws Exception
	{
		LOGGER.log(Level.SEVERE, "onJobExecutionFailure for JobId:: {0}",jobInfoObject.getJobId());
		super.onJobExecutionFailure(e);
	}
}
