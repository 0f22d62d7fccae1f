package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.taskplanner.server.api.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The results of a batch comparison: the delivered results and the exports of all comparisons, which are rendered in
 * parallel when the files are asked for.
 */
public class BatchResultContainer extends ExportResultContainer {

    /**
     * @param results the delivered results
     * @param renderResults the exports, each an {@link ExportResult.ExportTask}
     * @param properties the properties of the run
     * @param sessions the comparisons of the batch with their sessions
     */
    public BatchResultContainer( List<Result> results, List<Result> renderResults, Map<String, String> properties, Map<GUID, UserSession> sessions ) {
        super( results, toTasks( renderResults ), new HashMap<>( properties ), sessions );
    }

    /**
     * Every render result of a batch is an export task.
     */
    private static List<ExportResult.ExportTask> toTasks( List<Result> renderResults ) {
        List<ExportResult.ExportTask> tasks = new ArrayList<>();
        for( Result result : renderResults ) {
            tasks.add( (ExportResult.ExportTask)result );
        }
        return tasks;
    }
}
