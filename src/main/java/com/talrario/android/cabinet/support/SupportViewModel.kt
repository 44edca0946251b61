/*
 * Holds the support-ticket screen state and drives it through `TalrarioApi`: listing tickets,
 * loading one ticket's details, and creating, replying to and closing tickets. Every action writes
 * into one `SupportState` flow by copying its current value and replacing a few fields. Each
 * network call runs in `viewModelScope`, sets a busy flag, then stores either the result or an
 * error text. Replying and closing act on `selectedTicket`, so `loadTicketDetails` must have
 * filled it first. Error and success texts stay in the state until `clearError` or `clearSuccess`
 * is called.
 */
package com.talrario.android.cabinet.support

import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.api.CreateTicketRequest
import com.talrario.android.data.api.ReplyTicketRequest
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.api.TicketDetailData
import com.talrario.android.data.api.TicketInfo
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SupportViewModel @Inject constructor(
    private val api: TalrarioApi
) : ViewModel() {

    companion object {
        private const val TAG = "SupportViewModel"
    }

    /**
     * `isLoading` is shared by the list load and the detail load, so when both run at once,
     * whichever finishes first clears it. `isSending` is shared in the same way by create, reply
     * and close.
     */
    data class SupportState(
        val tickets: List<TicketInfo> = emptyList(),
        val selectedTicket: TicketDetailData? = null,
        val isLoading: Boolean = false,
        val isSending: Boolean = false,
        val error: String? = null,
        val successMessage: String? = null
    )

    /**
     * `viewModelScope` runs on the main dispatcher, so these read-copy-write updates happen one at
     * a time on the main thread and do not interleave within a single step.
     */
    private val _state = MutableStateFlow(SupportState())
    val state: StateFlow<SupportState> = _state.asStateFlow()

    /**
     * Fetches the list as soon as the ViewModel is created, so the screen does not need to trigger
     * the first load.
     */
    init {
        loadTickets()
    }

    fun loadTickets() {
        viewModelScope.launch {
            // Clears any old error before the request, but leaves `successMessage` untouched.
            _state.value = _state.value.copy(isLoading = true, error = null)

            try {
                val response = api.getTickets()

                if (response.success) {
                    // If the call succeeds but has no data, the list becomes empty rather than
                    // keeping the old tickets.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        tickets = response.data?.tickets ?: emptyList()
                    )
                    // With no data, the size interpolates as "null".
                    Log.i(TAG, "Loaded ${response.data?.tickets?.size} tickets")
                } else {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = response.error ?: "Ошибка загрузки тикетов"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading tickets: ${e.message}")
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    fun loadTicketDetails(ticketId: Int) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)

            try {
                val response = api.getTicket(ticketId)

                // A success flag without data counts as a failure, and because `response.error`
                // may be null, the fallback text is used.
                if (response.success && response.data != null) {
                    // Сортируем сообщения по дате (старые первыми)
                    val messages = response.data.messages.sortedBy { it.createdAt }
                    // Only the message order changes, and every other field of the returned ticket
                    // is kept as it came.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        selectedTicket = response.data.copy(messages = messages)
                    )
                } else {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = response.error ?: "Ошибка загрузки тикета"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading ticket details: ${e.message}")
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    fun createTicket(subject: String, message: String, onSuccess: () -> Unit) {
        // Validation runs synchronously before any coroutine starts, so a blank field sets an
        // error without touching `isSending`.
        if (subject.isBlank() || message.isBlank()) {
            _state.value = _state.value.copy(error = "Заполните тему и сообщение")
            return
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(isSending = true, error = null)

            try {
                val response = api.createTicket(CreateTicketRequest(subject, message))

                if (response.success) {
                    _state.value = _state.value.copy(
                        isSending = false,
                        successMessage = "Тикет создан"
                    )
                    // `loadTickets` starts its own coroutine, so `onSuccess` runs before the
                    // refreshed list arrives.
                    loadTickets() // Обновляем список
                    onSuccess()
                } else {
                    _state.value = _state.value.copy(
                        isSending = false,
                        error = response.error ?: "Ошибка создания тикета"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error creating ticket: ${e.message}")
                _state.value = _state.value.copy(
                    isSending = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    fun replyToTicket(message: String) {
        // The id is read here, before the launch, so a later `clearSelectedTicket` does not change
        // which ticket gets the reply. With nothing selected, the call does nothing and shows no
        // error.
        val ticketId = _state.value.selectedTicket?.id ?: return

        if (message.isBlank()) {
            _state.value = _state.value.copy(error = "Введите сообщение")
            return
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(isSending = true, error = null)

            try {
                val response = api.replyToTicket(ticketId, ReplyTicketRequest(message))

                if (response.success) {
                    // Перезагружаем тикет с новыми сообщениями
                    loadTicketDetails(ticketId)
                    // `loadTicketDetails` above is only launched, not awaited, so `isSending`
                    // clears and "Отправлено" appears while the reload may still be running under
                    // `isLoading`.
                    _state.value = _state.value.copy(
                        isSending = false,
                        successMessage = "Отправлено"
                    )
                } else {
                    _state.value = _state.value.copy(
                        isSending = false,
                        error = response.error ?: "Ошибка отправки"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error replying to ticket: ${e.message}")
                _state.value = _state.value.copy(
                    isSending = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    fun closeTicket(onSuccess: () -> Unit) {
        // Like the reply, this does nothing at all when no ticket is selected.
        val ticketId = _state.value.selectedTicket?.id ?: return

        viewModelScope.launch {
            _state.value = _state.value.copy(isSending = true, error = null)

            try {
                val response = api.closeTicket(ticketId)

                if (response.success) {
                    _state.value = _state.value.copy(
                        isSending = false,
                        successMessage = "Тикет закрыт"
                    )
                    // `selectedTicket` is not cleared here, and the list refresh runs
                    // independently of `onSuccess`.
                    loadTickets()
                    onSuccess()
                } else {
                    _state.value = _state.value.copy(
                        isSending = false,
                        error = response.error ?: "Ошибка закрытия тикета"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error closing ticket: ${e.message}")
                _state.value = _state.value.copy(
                    isSending = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    /**
     * Only drops the detail view, and the ticket list stays as it is.
     */
    fun clearSelectedTicket() {
        _state.value = _state.value.copy(selectedTicket = null)
    }

    /**
     * The UI must call this after showing an error, otherwise the same text stays in the state
     * until the next action clears it.
     */
    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun clearSuccess() {
        _state.value = _state.value.copy(successMessage = null)
    }

    /**
     * Any status not listed, such as a misspelled one, gets the same gray as "closed".
     */
    fun getStatusColor(status: String): Color = when (status) {
        "open" -> Color(0xFF00D97E)
        "closed" -> Color.Gray
        "waiting" -> Color(0xFF6CA3FF)
        "in_progress" -> Color(0xFFFFA726)
        else -> Color.Gray
    }

    /**
     * Any status not listed is shown as its raw value, so a new server status still appears, just
     * untranslated.
     */
    fun getStatusText(status: String): String = when (status) {
        "open" -> "Открыт"
        "closed" -> "Закрыт"
        "waiting" -> "Ожидает ответа"
        "in_progress" -> "В работе"
        else -> status
    }
}
