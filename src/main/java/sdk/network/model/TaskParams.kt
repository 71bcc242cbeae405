package sdk.network.model

/**
 * Parameters of one workflow task; each task type has its own subclass, serialized with its
 * fields.
 */
abstract class TaskParams
