package permission.core.request.builder

/**
 * Handed to ActivityHost.configurePermissionRequest; nothing reads a member of it.
 */
class PermissionRequestBuilder
