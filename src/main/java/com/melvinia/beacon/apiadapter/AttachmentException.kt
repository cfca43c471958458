/*
 * Failure that carries the attachment that could not be uploaded.
 */
package com.melvinia.beacon.apiadapter

import com.melvinia.beacon.internal.store.Attachment

class AttachmentException(val attachment: Attachment) : Throwable()
