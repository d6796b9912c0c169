/*
 * Builds a plain-text diagnostic report from a DiagnosticSnapshot, with one labelled line per
 * field, joined by newlines and ending in a trailing newline. Free-text fields pass through
 * diagnosticReportSafe, while numbers and flags are printed as they are.
 */
package com.dalrilio.pulse

// Убирает переводы строк и табуляцию и обрезает значение, чтобы оно заняло одну строку отчёта.
private fun diagnosticReportSafe(s: String?): String = (s ?: "")
    .replace(Regex("[\\r\\n\\t]"), " ").take(180).ifBlank { "—" }

/**
 * A null syncFailure turns every sync line into "—": the text fields get it from
 * diagnosticReportSafe's ifBlank, and the byte counts from the elvis operator. Booleans print as
 * true or false.
 */
internal fun diagnosticReport(snapshot: DiagnosticSnapshot): String = listOf(
    "Micro Labs Pulse — технический отчёт",
    "Версия: ${diagnosticReportSafe(snapshot.version)}",
    "Android API: ${snapshot.androidApi}",
    "Модель: ${diagnosticReportSafe(snapshot.model)}",
    "Загрузка только по Wi-Fi: ${snapshot.wifiOnly}",
    "Рабочая база открыта: ${snapshot.dataLoaded}",
    "Файлы сохранённой базы: ${snapshot.savedFilesPresent ?: "—"}",
    "Версия данных: ${snapshot.sourceRevision ?: "—"}",
    "Продажи по: ${diagnosticReportSafe(snapshot.salesAsOf)}",
    "Синхронизация: ${snapshot.synchronizing}",
    "Последний сбой: ${diagnosticReportSafe(snapshot.crashType)}",
    "Место сбоя: ${diagnosticReportSafe(snapshot.crashFrame)}",
    "Ошибка синхронизации: ${diagnosticReportSafe(snapshot.syncFailure?.code)}",
    "Этап синхронизации: ${diagnosticReportSafe(snapshot.syncFailure?.stage?.label)}",
    "Типы ошибки синхронизации: ${diagnosticReportSafe(snapshot.syncFailure?.types)}",
    "Место ошибки синхронизации: ${diagnosticReportSafe(snapshot.syncFailure?.frame)}",
    "Свободно байт: ${snapshot.syncFailure?.freeBytes ?: "—"}",
    "Требуется байт: ${snapshot.syncFailure?.requiredBytes ?: "—"}",
    "Отчёт не содержит пароль, PIN, токены, имя сотрудника и показатели продаж."
).joinToString("\n", postfix = "\n")
