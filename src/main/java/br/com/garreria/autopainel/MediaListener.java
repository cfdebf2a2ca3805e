package br.com.garreria.autopainel;

import android.service.notification.NotificationListenerService;

// (vazio) só existe pra dar a "permissão de notificação" necessária pro MediaSessionManager
public class MediaListener extends NotificationListenerService {}
