/*
 * Stand-in for the host platform's job form: opens the job progress form as a child of the view,
 * runs the job, and when the task ends closes the progress form with {"taskinfo": <TaskInfo JSON>}
 * for the parent's closedCallBack. The end is delivered by the parent view's awaitJobs, on the
 * caller's thread.
 */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.JobDispatcher;

public class JobForm {
    private static final String JOB_FORM_ID = "bos_jobform";

    public static void dispatch(JobFormInfo info, IFormView parentView) {
        FormView parent = (FormView) parentView;
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(JOB_FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(info.getCloseCallBack());
        IFormView jobView = SessionManager.getCurrent().openForm(parameter, parent);
        parent.beginJob();
        JobDispatcher.submit(info.getJobInfo(), taskInfo -> parent.endJob(() -> {
            Map<String, Object> data = new HashMap<>();
            data.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            jobView.returnDataToParent(data);
            jobView.close();
        }));
    }
}
