package fenritra.testmaker

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

// Проверка состояния сети (используем современный подход с NetworkCapabilities)
internal fun Context.isOnline(): Boolean {
    // Получаем доступ к системному сервису подключений
    val connectivityManager = getSystemService(ConnectivityManager::class.java) ?: return false

    // Получаем активную сеть (Network объект)
    val activeNetwork = connectivityManager.activeNetwork ?: return false

    // Получаем возможности (Capabilities) конкретной сети
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

    // Проверяем, есть ли флаг интернета
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
