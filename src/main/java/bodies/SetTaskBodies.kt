package bodies

/*
 * The bodies of PapiApi's setTaskDetails, setTaskStatus, setTaskScore and setTaskProgress. Nothing in
 * the app sends them (a task's answer goes through requests.TaskActionRequest), so they hold no fields.
 */

class SetTaskDetailsBody

/**
 * Like the others here, it has no fields, so it serialises as {}.
 */
class SetTaskStatusBody

class SetTaskScoreBody

class SetTaskProgressBody
