package top.showbox.app.ui
