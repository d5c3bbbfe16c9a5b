package ru.privemex.TerminalCore;

/**
 * Ядро всех расширенных диалогов конфигурации интерфейсов
 *
 */

public class SettingsDialogCore{

}
