/*
 * Small helpers that build dialogs, find and inflate views, show short toasts and start screens.
 */
package com.galraro.presentation.common.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import kotlin.reflect.KClass

/** An alert dialog built as given, not yet shown. */
fun createAlertDialog(context: Context, build: AlertDialog.Builder.() -> Unit): AlertDialog =
        AlertDialog.Builder(context).apply(build).create()

fun <T : View> findViewById(parent: View, id: Int): T? = parent.findViewById(id)

fun inflate(parent: ViewGroup, layoutId: Int, attachToRoot: Boolean): View =
        LayoutInflater.from(parent.context).inflate(layoutId, parent, attachToRoot)

fun showToast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

/**
 * Starting from a context that is not an Activity adds the new-task flag, which Android requires
 * outside an activity.
 */
fun startActivity(context: Context, activity: KClass<out Activity>) =
        context.startActivity(Intent(context, activity.java).apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
