package com.intellij.ml.llm.nextEdits.trigger.backend

import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance(NesTriggerModelServiceImpl::class.java)
