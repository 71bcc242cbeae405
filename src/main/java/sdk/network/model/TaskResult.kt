package sdk.network.model

/**
 * Result of one workflow task; TaskDeserializer picks the subclass from the task type.
 */
abstract class TaskResult

/**
 * The result of a task type this SDK does not know; its JSON is not kept.
 */
class UnknownResult : TaskResult()
